/*
 * Turns the series-collection JSON into a response object and, as a side effect, rewrites the
 * local database to match it. It reads the array under the training_plans key and deletes every
 * stored series row for the signed-in user. It then inserts the received items and passes ids that
 * were stored before but are now absent to ContentAbstract.cleanupOrphans. The count in the
 * response is read from the database afterwards.
 */
package ca.zalvorio.hattrick.api.myseries;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.data.abstracts.ContentAbstract;
import ca.zalvorio.hattrick.data.gen.Content;
import ca.zalvorio.hattrick.data.gen.ContentDao;
import ca.zalvorio.hattrick.data.gen.User;
import ca.zalvorio.hattrick.util.JacksonHelper;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import de.greenrobot.dao.query.QueryBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MySeriesCollectionDeserializer extends JsonDeserializer<MySeriesCollectionCall.MySeriesCollectionResponse> {

	private final static String CONTENT_ITEMS = "training_plans";

	/**
	 * Replaces the signed-in user's stored series with the ones in the response
	 * and cleans up items that are no longer referenced.
	 */
	@Override
	public MySeriesCollectionCall.MySeriesCollectionResponse deserialize(JsonParser parser, DeserializationContext ctx) throws IOException, JsonProcessingException {
		ContentDao contentDao = App.mDaoSession.getContentDao();
		JsonNode rootNode = parser.readValueAsTree();
		// A missing or null key leaves contents null, which is handled below with an empty list.
		Content[] contents = JacksonHelper.getObjectMapper().convertValue(rootNode.get(CONTENT_ITEMS), Content[].class);

		User user = User.getSignedInUser();
		// With no signed-in user the query filters on -1, so only rows stored with that user id
		// are deleted.
		long currentUserId = user != null ? user.getId() : -1;

		QueryBuilder<Content> queryBuilder = contentDao.queryBuilder();
		queryBuilder.where(
			ContentDao.Properties.Type.eq(ContentAbstract.Type.SERIES.typeNum),
			ContentDao.Properties.UserId.eq(currentUserId)
		);

		// The old rows stay in memory after deletion so their ids can be compared with the new
		// ones.
		List<Content> existingContentItems = queryBuilder.list();
		contentDao.deleteInTx(existingContentItems);

		Set<Long> contentIds = new HashSet<>();
		MySeriesCollectionCall.MySeriesCollectionResponse response = new MySeriesCollectionCall.MySeriesCollectionResponse();
		if (contents != null) {
			ContentAbstract.insertContentItemsInDb(Arrays.asList(contents));
			response.setContents(Arrays.asList(contents));

			for (Content content : contents) {
				contentIds.add(content.getId());
			}
		} else {
			response.setContents(new ArrayList<Content>());
		}

		// clean up
		List<Long> orphanIds = new ArrayList<>();
		// Example: stored ids {1, 2, 3} and received ids {2, 3, 4} give orphanIds [1]. Ids 2 and 3
		// were deleted and reinserted, so they are not orphans.
		for (Content content : existingContentItems) {
			if (!contentIds.contains(content.getId())) {
				orphanIds.add(content.getId());
			}
		}
		if(orphanIds.size() > 0) {
			ContentAbstract.cleanupOrphans(orphanIds);
		}
		//Cleanup complete

		response.setCount((int)queryBuilder.count());
		return response;
	}
}

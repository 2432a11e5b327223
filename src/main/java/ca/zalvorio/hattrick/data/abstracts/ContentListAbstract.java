/*
 * Base for a content list read from JSON and stored through the app's main session. insertInDb
 * replaces each list row and rebuilds its content links inside one transaction.
 * getContentListItems later follows those links back to content rows, skipping and logging any row
 * that is missing. Links are made only for ids already in the content table, so content rows must
 * be stored before the lists that name them, or those ids get no link.
 */
package ca.zalvorio.hattrick.data.abstracts;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.data.gen.Content;
import ca.zalvorio.hattrick.data.gen.ContentDao;
import ca.zalvorio.hattrick.data.gen.ContentList;
import ca.zalvorio.hattrick.data.gen.ContentToContentList;
import ca.zalvorio.hattrick.data.gen.ContentToContentListDao;
import ca.zalvorio.hattrick.util.Util;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class ContentListAbstract {
	private static final String TAG = "ContentListAbstract";
	@JsonProperty("id")
	public abstract void setId(String id);

	@JsonProperty("title")
	public abstract void setTitle(String title);

	@JsonProperty("category_id")
	public abstract void setCategoryId(long categoryId);

	/**
	 * Ids from JSON, empty when the JSON has none. insertInDb links the list only to those ids
	 * that already exist in the content table.
	 */
	@JsonProperty("content_item_ids")
	public Long[] contentItemIds = new Long[0];

	/**
	 * Items come back in the order the link query yields them, since no ordering is applied to
	 * that query.
	 */
	public static List<ContentAbstract> getContentListItems(String contentListId) {
		ContentToContentListDao contentToContentListDao = App.mDaoSession.getContentToContentListDao();
		ContentDao contentDao = App.mDaoSession.getContentDao();
		List<ContentToContentList> contentToContentLists = contentToContentListDao.queryBuilder()
				.where(ContentToContentListDao.Properties.ContentListId.eq(contentListId))
				.list();
		List<ContentAbstract> contentItems = new ArrayList<>();
		for(ContentToContentList link : contentToContentLists) {
			Content content = contentDao.load(link.getContentId());
			if(content != null) {
				contentItems.add(content);
			}
			else {
				LogHelper.e(TAG, "Couldn't find content: " + link.getContentId() + " in db, but it was referenced by contentList: " + contentListId);
			}
		}
		return contentItems;
	}

	public static void insertInDb(final ContentList[] contentLists) {
		// greenDAO's runInTx rolls back on an exception, so a failure part way through keeps the
		// earlier lists and links.
		App.mDaoSession.runInTx(new Runnable() {
			@Override
			public void run() {
				App.mDaoSession.getContentListDao().insertOrReplaceInTx(contentLists);
				for (ContentList contentList : contentLists) {
					ContentToContentListDao contentToContentListDao = App.mDaoSession.getContentToContentListDao();
					// The list's old links are deleted before new ones are inserted, so storing
					// the same data again does not duplicate links.
					contentToContentListDao.deleteInTx(
							contentToContentListDao.queryBuilder().where(
									ContentToContentListDao.Properties.ContentListId.eq(contentList.getId())
							).list());
					//Load the content corresponding to the downloaded ids and
					//add links for all content items
					ContentDao contentDao = App.mDaoSession.getContentDao();
					// orderRawCreator receives the ids and the _id column and returns the raw
					// ORDER BY text applied to the query, so links are inserted in the order of
					// the loaded rows.
					String rawOrder = Util.orderRawCreator(Arrays.asList(contentList.contentItemIds), "_id");
					List<Content> loadedContent = contentDao.queryBuilder()
							.where(ContentDao.Properties.Id.in((Object[]) contentList.contentItemIds))
							.orderRaw(rawOrder)
							.list();
					for (Content contentItem : loadedContent) {
						ContentToContentList contentToContentList = new ContentToContentList();
						contentToContentList.setContentId(contentItem.getId());
						contentToContentList.setContentListId(contentList.getId());
						contentToContentListDao.insert(contentToContentList);
					}

					// A shorter result means some ids had no content row. For example, 3 ids with
					// 2 rows found logs this error and leaves just 2 links.
					if(contentList.contentItemIds != null && contentList.contentItemIds.length != loadedContent.size()) {
						LogHelper.e(TAG, "Content list is missing content");
					}
				}
			}
		});
	}
}

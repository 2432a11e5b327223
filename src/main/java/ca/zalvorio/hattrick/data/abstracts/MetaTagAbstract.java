/*
 * Base for meta tags filled from the JSON keys id, name and color. cleanupOrphans first deletes
 * tag-to-content links whose content row is gone, then every tag that no remaining link names.
 * Because of that order, a tag kept alive only by a dead link is removed in the same call.
 */
package ca.zalvorio.hattrick.data.abstracts;

import ca.zalvorio.hattrick.data.gen.ContentDao;
import ca.zalvorio.hattrick.data.gen.DaoSession;
import ca.zalvorio.hattrick.data.gen.MetaTag;
import ca.zalvorio.hattrick.data.gen.MetaTagDao;
import ca.zalvorio.hattrick.data.gen.MetaTagToContent;
import ca.zalvorio.hattrick.data.gen.MetaTagToContentDao;
import ca.zalvorio.hattrick.util.Util;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class MetaTagAbstract {
	public static void cleanupOrphans(DaoSession session) {
		MetaTagToContentDao metaTagToContentDao = session.getMetaTagToContentDao();

		//Remove links to contents that don't exist anymore
		Util.deleteOrphans(ContentDao.Properties.Id.columnName, ContentDao.TABLENAME,
				MetaTagToContentDao.Properties.ContentId.columnName, metaTagToContentDao);

		//Remove metaTags that aren't referenced anymore
		List<MetaTagToContent> metaTagToContents = metaTagToContentDao.loadAll(); //all valid metaTagToContent entries
		MetaTagDao metaTagDao = session.getMetaTagDao();
		List<MetaTag> metaTags = metaTagDao.loadAll();
		// Tags are kept only through content links. For example, a tag whose single link pointed
		// at deleted content is absent from this set and is deleted.
		Set<Long> usedMetaTagIds = new HashSet<>();
		for(MetaTagToContent content: metaTagToContents) {
			usedMetaTagIds.add(content.getMetaTagId());
		}
		List<MetaTag> metaTagsToDelete = new ArrayList<>();
		for(MetaTag metaTag: metaTags) {
			if(!usedMetaTagIds.contains(metaTag.getId())) {
				metaTagsToDelete.add(metaTag);
			}
		}
		metaTagDao.deleteInTx(metaTagsToDelete);
	}

	@JsonProperty("id")
	public abstract void setId(Long id);
	@JsonProperty("name")
	public abstract void setName(String name);
	@JsonProperty("color")
	public abstract void setColor(String color);
}

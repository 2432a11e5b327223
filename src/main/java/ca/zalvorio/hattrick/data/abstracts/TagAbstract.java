package ca.zalvorio.hattrick.data.abstracts;

import ca.zalvorio.hattrick.data.gen.Category;
import ca.zalvorio.hattrick.data.gen.ContentDao;
import ca.zalvorio.hattrick.data.gen.DaoSession;
import ca.zalvorio.hattrick.data.gen.Tag;
import ca.zalvorio.hattrick.data.gen.TagDao;
import ca.zalvorio.hattrick.data.gen.TagToCategory;
import ca.zalvorio.hattrick.data.gen.TagToCategoryDao;
import ca.zalvorio.hattrick.data.gen.TagToContent;
import ca.zalvorio.hattrick.data.gen.TagToContentDao;
import ca.zalvorio.hattrick.util.Util;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Tags sort by name.
 */
public abstract class TagAbstract implements Comparable<TagAbstract> {
    @JsonProperty("id")
    public abstract void setId(Long id);

    @JsonProperty("name")
    public abstract void setName(String name);
    public abstract String getName();

    /**
     * Needs a non-null session. The order matters: stale category links and content links are
     * pruned first, so the retained-tag set below counts only live links. Deleting tags before
     * pruning would keep tags whose only links are dead.
     */
    public static void cleanupOrphans(DaoSession s) {
        //clean tags of orphaned category relations

        TagToCategoryDao tagToCategoryDao = s.getTagToCategoryDao();
        TagToContentDao tagToContentDao = s.getTagToContentDao();
        List<Category> categoryList = s.getCategoryDao().loadAll();

        //remove relations from categories that have since been removed
        Set<Long> categoryIdsSet = new HashSet<Long>();
        for (Category c : categoryList) {
            categoryIdsSet.add(c.getId());
        }
        List<TagToCategory> tagToCategoriesToDelete = tagToCategoryDao.queryBuilder().where(TagToCategoryDao.Properties.CategoryId.notIn(categoryIdsSet)).list();
        tagToCategoryDao.deleteInTx(tagToCategoriesToDelete);

        //remove tag by content relations whose content no longer exists
        Util.deleteOrphans(ContentDao.Properties.Id.columnName, ContentDao.TABLENAME, TagToContentDao.Properties.ContentId.columnName, tagToContentDao);

        //get current list of tag by content relations
        List<TagToContent> tagToContentList = tagToContentDao.loadAll();

        //get current list of tag by category relations
        List<TagToCategory> tagToCategoryList = tagToCategoryDao.loadAll();

        //get list of all tags
        TagDao tagDao = s.getTagDao();
        List<Tag> tagList = tagDao.loadAll();

        //get list of tags that were retained
        Set<Long> retainedTagIdsSet = new HashSet<Long>();
        for (TagToContent tbc : tagToContentList) {
            retainedTagIdsSet.add(tbc.getTagId());
        }
        for (TagToCategory tbc : tagToCategoryList) {
            retainedTagIdsSet.add(tbc.getTagId());
        }

        //find tags that are no longer retained by anything and remove them
        List<Tag> tagsToDeleteList = new ArrayList<Tag>();
        // Tags with no remaining links are deleted in one batch.
        for (Tag t : tagList) {
            if (! retainedTagIdsSet.contains(t.getId())) {
                tagsToDeleteList.add(t);
            }
        }
        tagDao.deleteInTx(tagsToDeleteList);

    }

    @Override
    public int compareTo(TagAbstract ta) {
        // Case-sensitive order, so "Zebra" sorts before "apple".
        return this.getName().compareTo(ta.getName());
    }
}

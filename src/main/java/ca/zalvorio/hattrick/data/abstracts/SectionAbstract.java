/*
 * Maps section JSON, which carries ordered id lists for content lists, banner content items and
 * categories, and writes a parsed section into the local database through App.mDaoSession.
 * insertInDb does all of it in one transaction. It stores the section row and rebuilds its
 * content-list and banner-content link rows from the listed ids. It then reconciles categories: it
 * deletes the ones the section no longer names, cleans up orphaned data, and assigns each kept
 * category to the section, using its list position as its order.
 */
package ca.zalvorio.hattrick.data.abstracts;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.data.gen.BannerContentToSection;
import ca.zalvorio.hattrick.data.gen.BannerContentToSectionDao;
import ca.zalvorio.hattrick.data.gen.Category;
import ca.zalvorio.hattrick.data.gen.CategoryDao;
import ca.zalvorio.hattrick.data.gen.Content;
import ca.zalvorio.hattrick.data.gen.ContentDao;
import ca.zalvorio.hattrick.data.gen.ContentList;
import ca.zalvorio.hattrick.data.gen.ContentListDao;
import ca.zalvorio.hattrick.data.gen.ContentListToSection;
import ca.zalvorio.hattrick.data.gen.ContentListToSectionDao;
import ca.zalvorio.hattrick.data.gen.Section;
import ca.zalvorio.hattrick.util.Util;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class SectionAbstract {
    @JsonProperty("id")
    public abstract void setId(Long id);

    @JsonProperty("content_list_ids")
        public String[] contentListIds;

    @JsonProperty("banner_content_item_ids")
    public Long[] bannerContentItemIds;

    @JsonProperty("category_ids")
    public Long[] categoryIds;

    /**
     * Inserts sections (and their associated categories, content items and banner content items) into the sqlite database.
     */
    public static void insertInDb(final Section s) {
        // runInTx wraps every step, so an exception part way through rolls back the section row
        // together with its rebuilt links and category changes.
        App.mDaoSession.runInTx(new Runnable() {
            @Override
            public void run() {
                App.mDaoSession.getSectionDao().insertOrReplaceInTx(s);

                //since the relations between contentListToSections and Section are written in a
                //separate table, we need to clear the table and rewrite it
                ContentListToSectionDao clToSectionDao = App.mDaoSession.getContentListToSectionDao();
                List<ContentListToSection> clToSectionList = clToSectionDao.queryBuilder().where(ContentListToSectionDao.Properties.SectionId.eq(s.getId())).list();
                clToSectionDao.deleteInTx(clToSectionList);

                ContentListDao cDao = App.mDaoSession.getContentListDao();
                // Util.orderRawCreator turns the id list into the raw ordering clause used on the
                // next query, which sets the order in which the link rows are inserted.
                String rawOrder = Util.orderRawCreator(Arrays.asList(s.contentListIds), "id");
                // Ids with no stored ContentList row are not returned, so no link is written for
                // them. contentListIds and bannerContentItemIds must be non-null here, since only
                // categoryIds has a null guard.
                List<ContentList> contentListList = cDao.queryBuilder().where(ContentListDao.Properties.Id.in((Object[]) s.contentListIds)).orderRaw(rawOrder).list();
                for (ContentList cl : contentListList) {
                    ContentListToSection clToS  = new ContentListToSection();
                    clToS.setSectionId(s.getId());
                    clToS.setContentListId(cl.getId());
                    clToSectionDao.insert(clToS);
                }

                //banner content
                BannerContentToSectionDao bcToSectionDao = App.mDaoSession.getBannerContentToSectionDao();
                List<BannerContentToSection> bcToSectionList = bcToSectionDao.queryBuilder().where(BannerContentToSectionDao.Properties.SectionId.eq(s.getId())).list();
                bcToSectionDao.deleteInTx(bcToSectionList);
                rawOrder = Util.orderRawCreator(Arrays.asList(s.bannerContentItemIds), "_id");
                // Same rule as for content lists: only banner ids already stored as Content rows
                // get a link row.
                List<Content> bannerContentList = App.mDaoSession.getContentDao().queryBuilder().where(ContentDao.Properties.Id.in((Object[]) s.bannerContentItemIds)).orderRaw(rawOrder).list();
                for (Content bc : bannerContentList) {
                    BannerContentToSection bcToS = new BannerContentToSection();
                    bcToS.setSectionId(s.getId());
                    bcToS.setBannerContentId(bc.getId());
                    bcToSectionDao.insert(bcToS);
                }

                //categories
                //delete only the categories we don't need and simply assign the rest to this section.
                CategoryDao categoryDao = App.mDaoSession.getCategoryDao();
                List<Category> oldCategories = categoryDao.queryBuilder().where(CategoryDao.Properties.SectionId.eq(s.getId())).list();
                List<Long> newCategoryList;
                // A missing category_ids list means every category now held by this section is
                // deleted below.
                if (s.categoryIds == null) {
                    newCategoryList = new ArrayList<>();
                } else {
                    newCategoryList = Arrays.asList(s.categoryIds);
                }
                for (Category oc : oldCategories) {
                    // The check uses List.contains on the id list, so its cost grows with old
                    // categories times new ids.
                    if (! newCategoryList.contains(oc.getId())) {
                        categoryDao.delete(oc);
                    }
                }

                //clean up data left orphaned by removed categories
                ContentAbstract.cleanupOrphans(null);


                // Only categories that already exist are updated; an id with no stored row is
                // skipped, so categories have to be stored before their section refers to them.
                List<Category> newCategories = categoryDao.queryBuilder().where(CategoryDao.Properties.Id.in(newCategoryList)).list();
                for (Category nc : newCategories) {
                    nc.setSectionId(s.getId());
                    // The order is the id's index in the JSON list: for category_ids [7, 3, 9],
                    // category 3 gets order 1.
                    nc.setOrder(newCategoryList.indexOf(nc.getId()));
                    nc.update();
                }
            }
        });

    }
}

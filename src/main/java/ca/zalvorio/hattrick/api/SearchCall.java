/*
 * Runs a search through the API and, for favourites-only searches, stores the total as the
 * favourite count. It saves the returned content in the database, linked to a Search row keyed by
 * a reduced form of the query, then posts a SuccessEvent holding the stored entities. Failures
 * post an ErrorEvent instead. search must run before its callback does, because the callback reads
 * mQueryParams, mInitial and mIsFavourites from this instance. A second search on the same
 * instance before the first answers overwrites those values.
 */
package ca.zalvorio.hattrick.api;

import android.content.SharedPreferences;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.api.content.ContentCall;
import ca.zalvorio.hattrick.data.abstracts.ContentAbstract;
import ca.zalvorio.hattrick.data.gen.AgeGroup;
import ca.zalvorio.hattrick.data.gen.Content;
import ca.zalvorio.hattrick.data.gen.ContentDao;
import ca.zalvorio.hattrick.data.gen.MetaTag;
import ca.zalvorio.hattrick.data.gen.PlayerDevelopment;
import ca.zalvorio.hattrick.data.gen.Search;
import ca.zalvorio.hattrick.data.gen.SearchDao;
import ca.zalvorio.hattrick.data.gen.SearchToContent;
import ca.zalvorio.hattrick.data.gen.SearchToContentDao;
import ca.zalvorio.hattrick.data.gen.Tag;
import ca.zalvorio.hattrick.library.EventBridge;
import ca.zalvorio.hattrick.util.Util;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SearchCall extends ContentCall {

    private static final String TAG = SearchCall.class.getSimpleName();

    public static final String QUERY_PARAM_SORT = "sort";
    public static final String QUERY_PARAM_SEARCH = "q";
    public static final String QUERY_PARAM_FAVORITES_ONLY = "favorites_only";
    public static final String QUERY_PARAM_TAG_IDS = "tag_ids";
    public static final String QUERY_PARAM_META_TAG_IDS = "meta_tag_ids";
    public static final String QUERY_PARAM_AGE_GROUP_IDS = "age_group_ids";
    public static final String QUERY_PARAM_PLAYER_DEVELOPMENT_IDS = "player_development_ids";

    public static final String QUERY_VALUE_PROGRESSION = "progression";
    public static final String QUERY_VALUE_RECENT = "-recent";
    public static final String QUERY_VALUE_TITLE = "title";
    public static final String QUERY_VALUE_TRUE = "true";

    /**
     * Never null once search has run: a null map becomes an empty one, so later containsKey and
     * get calls are safe.
     */
    protected Map<String, String> mQueryParams;
    /**
     * When true, the existing links for the same query key are removed before the new results are
     * linked, so the stored list is replaced rather than extended.
     */
    protected boolean mInitial = false;
    private boolean mIsFavourites = false;

    private Callback<SearchResponse> searchCallback = new Callback<SearchResponse>() {


        @Override
        public void success(SearchResponse searchResponse, Response response) {
            // Only a favourites-only search reports the user's whole favourite total, so only then
            // is meta.page.total copied into the stored favourite count.
            if (mIsFavourites) {
                SharedPreferences prefs = Util.getPrefs();
                prefs.edit().putInt(App.PREFS_FAVOURITE_COUNT, searchResponse.getCount()).apply();
            }
            // The key is built when the response arrives, from the parameters of the latest search
            // call on this instance.
            final String safeQueryString = getSafeQueryString();
            loadContents(searchResponse, safeQueryString);
        }

        @Override
        public void failure(RetrofitError error) {
            LogHelper.e(TAG, "error from retrofit " + error);
            mEventBridge.post(new ErrorEvent(error));
        }
    };

    public SearchCall(EventBridge eventBridge) {
        super(eventBridge);
    }

    public void search(final Map<String, String> queryMap, boolean initial) {
        HatTrickApi api = HatTrickApiFactory.getApi();
        // Only this field gets the empty-map substitute; the API call below still receives
        // queryMap as passed.
        mQueryParams = queryMap == null ? new HashMap<String, String>() : queryMap;

        // Only the exact value "true" counts, so "True" or "1" leave favourites mode off.
        mIsFavourites = QUERY_VALUE_TRUE.equals(mQueryParams.get(QUERY_PARAM_FAVORITES_ONLY));
        mInitial = initial;
        api.search(queryMap, searchCallback);
    }

    /**
     * Builds the key for the stored Search row. The favourites parameter contributes its name and
     * value, but the text query contributes only its name, so every text search shares one row.
     * Sort and filter ids are left out. Example: {favorites_only: "true", q: "passing", sort:
     * "title"} gives "favorites_onlytrueq", and {q: "drills"} gives "q".
     */
    protected String getSafeQueryString() {
        StringBuilder builder = new StringBuilder();
        addParamToStringBuilder(builder, QUERY_PARAM_FAVORITES_ONLY);
        if (mQueryParams.containsKey(QUERY_PARAM_SEARCH)) {
            builder.append(QUERY_PARAM_SEARCH);
        }
        return builder.toString();
    }

    /**
     * Appends the key and its value with no separator, and only when the key is present. A key
     * mapped to null appends the text "null" after the key.
     */
    protected void addParamToStringBuilder(StringBuilder builder, String key) {
        if (mQueryParams.containsKey(key)) {
            builder.append(key);
            builder.append(mQueryParams.get(key));
        }
    }



    protected void loadContents(SearchResponse searchResponse, final String safeQueryString) {
        final List<Content> contents = searchResponse.getContents();

        // The lookup, old-link cleanup, row creation and new links all run in one transaction, so
        // readers never see a half-replaced list.
        App.mDaoSession.runInTx(new Runnable() {
            @Override
            public void run() {
                SearchDao searchDao = App.mDaoSession.getSearchDao();
                // Expects at most one Search row per key, which the insert-if-missing step below
                // keeps true.
                Search search = searchDao.queryBuilder().where(SearchDao.Properties.Query.eq(safeQueryString)).unique();
                SearchToContentDao searchToContentDao = App.mDaoSession.getSearchToContentDao();
                if (mInitial && search != null) {
                    // Clears the cached link list so getContents reads the links currently in the
                    // database.
                    search.resetContents();
                    List<SearchToContent> oldContents = search.getContents();
                    // Content ids are collected before the links are deleted, so cleanupOrphans
                    // can check those items once nothing links them from this search.
                    List<Long> contentIds = new ArrayList<>();
                    for (SearchToContent searchToContent : oldContents) {
                        contentIds.add(searchToContent.getContentId());
                    }
                    searchToContentDao.deleteInTx(oldContents);
                    ContentAbstract.cleanupOrphans(contentIds);
                }
                if (search == null) {
                    search = new Search();
                    search.setQuery(safeQueryString);
                    // The insert gives the row its id, which every new link below needs.
                    searchDao.insert(search);
                }
                // Content rows are written before the links that point at them.
                ContentAbstract.insertContentItemsInDb(contents);
                for (Content content : contents) {
                    SearchToContent searchToContent = new SearchToContent();
                    searchToContent.setContentId(content.getId());
                    searchToContent.setSearchId(search.getId());
                    searchToContentDao.insert(searchToContent);
                }

            }
        });


        // Each item is reloaded by id after the transaction, so the event carries the entities as
        // stored, in the response's order, rather than the freshly parsed copies.
        ContentDao contentDao = App.mDaoSession.getContentDao();
        List<Content> searchContents = new ArrayList<>();
        for (Content content : contents) {
            searchContents.add(contentDao.load(content.getId()));
        }

        searchResponse.setContents(searchContents);
        mEventBridge.post(new SuccessEvent(mQueryParams, searchResponse));

    }

    /**
     * Extends ContentResponse with the four filter lists that SearchDeserializer fills in. Unknown
     * JSON fields are ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SearchResponse extends ContentResponse {

        private List<AgeGroup> mAgeGroups;
        private List<MetaTag> mMetaTags;
        private List<Tag> mTags;
        private List<PlayerDevelopment> mPlayerDevelopments;

        public List<AgeGroup> getAgeGroups() {
            return mAgeGroups;
        }

        public List<MetaTag> getMetaTags() {
            return mMetaTags;
        }

        public List<Tag> getTags() {
            return mTags;
        }

        public List<PlayerDevelopment> getPlayerDevelopments() {
            return mPlayerDevelopments;
        }

        public void setAgeGroups(List<AgeGroup> ageGroups) {
            mAgeGroups = ageGroups;
        }

        public void setMetaTags(List<MetaTag> metaTags) {
            mMetaTags = metaTags;
        }

        public void setTags(List<Tag> tags) {
            mTags = tags;
        }

        public void setPlayerDevelopments(List<PlayerDevelopment> playerDevelopments) {
            mPlayerDevelopments = playerDevelopments;
        }
    }

}

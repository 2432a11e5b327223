/*
 * Adds search filters and a sort order to ContentLoader's paging, and addParams puts the sort type
 * and each non-empty id list into every request. Changing a filter clears the shown items and
 * reloads from the first page through refreshContent. loadInitial empties every filter list before
 * a fresh load but keeps the sort type.
 */
package ca.zalvorio.hattrick.ui.contents;

import ca.zalvorio.hattrick.api.SearchCall;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class SearchContentLoader extends ContentLoader {
    List<Long> mAgeGroupIds = new ArrayList<>();
    List<Long> mMetaTagIds = new ArrayList<>();
    List<Long> mTagIds = new ArrayList<>();
    List<Long> mPlayerDevelopmentIds = new ArrayList<>();
    String mSortType = SearchCall.QUERY_VALUE_PROGRESSION;

    public SearchContentLoader(ShowResults showResults) {
        super(showResults);
    }

    /**
     * With loadContent false only the stored sort and the shown items change; the offset is reset
     * by the next loadInitial or refreshContent.
     */
    public void setSortType(String sortType, boolean loadContent) {
        mSortType = sortType;
        mCurrentContent.clear();
        if (loadContent) {
            refreshContent();
        }
    }

    public String getSortType() { return mSortType; }

    public void setAgeGroups(List<Long> ageGroupIds) {
        // Keeps the caller's list rather than a copy, so the clear() in loadInitial also empties
        // that same list; the other setters work the same way.
        mAgeGroupIds = ageGroupIds;
        mCurrentContent.clear();
        refreshContent();
    }

    public List<Long> getAgeGroups() { return mAgeGroupIds; }

    public void setPlayerDevelopments(List<Long> playerDevelopmentIds) {
        mPlayerDevelopmentIds = playerDevelopmentIds;
        mCurrentContent.clear();
        refreshContent();
    }

    public List<Long> getPlayerDevelopments() { return mPlayerDevelopmentIds; }

    public void setTags(List<Long> metaTagIds, List<Long> tagIds) {
        mMetaTagIds = metaTagIds;
        mTagIds = tagIds;
        mCurrentContent.clear();
        refreshContent();
    }

    public List<Long> getMetaTags() { return mMetaTagIds; }

    public List<Long> getTags() { return mTagIds; }

    @Override
    public void loadInitial() {
        mPlayerDevelopmentIds.clear();
        mAgeGroupIds.clear();
        mMetaTagIds.clear();
        mTagIds.clear();
        super.loadInitial();
    }

    @Override
    protected void addParams(Map<String, String> params) {
        // Null or empty values are left out of the request instead of being sent as empty
        // parameters.
        if (mSortType != null && !mSortType.isEmpty()) {
            params.put(SearchCall.QUERY_PARAM_SORT, mSortType);
        }

        if (mPlayerDevelopmentIds != null && !mPlayerDevelopmentIds.isEmpty()) {
            params.put(SearchCall.QUERY_PARAM_PLAYER_DEVELOPMENT_IDS, commaSeparatedLongs(mPlayerDevelopmentIds));
        }

        if (mMetaTagIds != null && !mMetaTagIds.isEmpty()) {
            params.put(SearchCall.QUERY_PARAM_META_TAG_IDS, commaSeparatedLongs(mMetaTagIds));
        }

        if (mTagIds != null && !mTagIds.isEmpty()) {
            params.put(SearchCall.QUERY_PARAM_TAG_IDS, commaSeparatedLongs(mTagIds));
        }

        if (mAgeGroupIds != null && !mAgeGroupIds.isEmpty()) {
            params.put(SearchCall.QUERY_PARAM_AGE_GROUP_IDS, commaSeparatedLongs(mAgeGroupIds));
        }
    }

    /**
     * Joins without a trailing comma; for example, [3, 7, 12] gives "3,7,12", because a comma is
     * added only before the second and later values.
     */
    private String commaSeparatedLongs(List<Long> longs) {
        StringBuilder commaSeparated = new StringBuilder();
        for (Long longNumber : longs) {
            if (commaSeparated.length() > 0) {
                commaSeparated.append(",");
            }
            commaSeparated.append(longNumber);
        }
        return commaSeparated.toString();
    }
}

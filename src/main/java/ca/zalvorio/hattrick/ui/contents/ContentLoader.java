/*
 * Pages a content list from an API call. loadContent builds offset and limit parameters, lets the
 * subclass add its own and start the request, and onSuccess accepts only the response whose
 * parameters match the request in flight. Each accepted page goes to ShowResults as initial, new
 * or appended results and is added to mCurrentContent, and the offset then moves on by one page.
 * loadInitial and refreshContent reset the offset and the list before loading.
 */
package ca.zalvorio.hattrick.ui.contents;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.api.content.ContentCall;
import ca.zalvorio.hattrick.data.gen.Content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for the initial loading of a list and then handling the successful data respones
 * API results.
 */
public abstract class ContentLoader {
    /**
     * Item count reported by the server, taken from the initial or refreshed response and lowered
     * by one in removeContent.
     */
    int mTotal = 0;
    protected List<Content> mCurrentContent;
    ShowResults mShowResults;
    private ContentCall.ContentResponse mResponse;
    boolean mDoingInitialLoad = false;
    private Map<String, String> mCurrentParams;
    private int mLoadCount = 0;
    private boolean loading = false;
    public final int mNumberToLoad;

    public ContentLoader(ShowResults showResults) {
        mShowResults = showResults;
        mCurrentContent = new ArrayList<>();
        // Page size is columns times rows; for example, 3 columns by 4 rows gives 12, so requests
        // use offsets 0, 12, 24 and so on.
        mNumberToLoad = App.sAppContext.getResources().getInteger(R.integer.item_list_columns) *
                App.sAppContext.getResources().getInteger(R.integer.rows_to_load);
    }

    public void loadInitial() {
        mDoingInitialLoad = true;
        mLoadCount = 0;
        mCurrentContent.clear();
        loadContent(true);
    }

    public void refreshContent() {
        mLoadCount = 0;
        mCurrentContent.clear();
        loadContent(false);
    }

    public void removeContent(int index) {
        mCurrentContent.remove(index);
        mTotal -= 1;
    }


    public void loadContent(boolean sendAnalyticsEvent) {
        mCurrentParams = new HashMap<>();
        // A fresh map for each request lets onSuccess tell this request's response apart from
        // earlier ones by map equality.
        mCurrentParams.put(ContentCall.QUERY_PARAM_OFFSET, "" + mLoadCount);
        mCurrentParams.put(ContentCall.QUERY_PARAM_LIMIT, "" + mNumberToLoad);
        addParams(mCurrentParams);
        loading = true;
        retrieveContent(mCurrentParams, sendAnalyticsEvent);
    }

    protected abstract void addParams(Map<String, String> params);

    protected abstract void retrieveContent(Map<String, String> params, boolean sendAnalyticsEvent);

    public void onSuccess(ContentCall.SuccessEvent event) {
        // This also drops a repeated delivery, since mCurrentParams is null after the first match.
        if (!event.queryParams.equals(mCurrentParams)) {
            return;
        }
        mCurrentParams = null;
        ContentCall.ContentResponse contentResponse = event.contentResponse;

        if (mDoingInitialLoad) {
            mResponse = contentResponse;
            mTotal = contentResponse.getCount();
            mShowResults.initialResults(contentResponse, contentResponse.getContents(),
                    contentResponse.getCount());
            mDoingInitialLoad = false;
        } else if (mCurrentContent.isEmpty()){
            mTotal = contentResponse.getCount();
            mShowResults.newResults(contentResponse.getContents(),
                    contentResponse.getCount());
        } else {
            mShowResults.moreResults(contentResponse.getContents());
        }
        mCurrentContent.addAll(contentResponse.getContents());
        // Advances by a full page even when fewer items came back.
        mLoadCount += mNumberToLoad;
        loading = false;

    }

    public void reloadExisting() { mShowResults.initialResults(mResponse, mCurrentContent, mTotal); }

    public void onError(ContentCall.ErrorEvent event) {
        // mCurrentParams is kept, so a later success for the same request is still accepted.
        loading = false;
    }

    public boolean isLoading() { return loading; }
}

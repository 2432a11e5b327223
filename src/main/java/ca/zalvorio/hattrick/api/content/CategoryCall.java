/*
 * Fetches the contents of one category through the inherited search code and reports failures on
 * the event bridge. getCategory records the id, query parameters and initial flag on the instance
 * before starting the asynchronous call, because the callback reads instance state when the
 * response arrives. A second call made before the first returns overwrites that state.
 */
package ca.zalvorio.hattrick.api.content;

import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.api.HatTrickApiFactory;
import ca.zalvorio.hattrick.api.SearchCall;
import ca.zalvorio.hattrick.library.EventBridge;

import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CategoryCall extends SearchCall {

    private final static String TAG = CategoryCall.class.getSimpleName();

    private long mId;

    public static final String QUERY_PARAM_CATEGORY_ID = "category_id";


    private Callback<SearchResponse> categoryCallback = new Callback<SearchResponse>() {
        @Override
        public void success(SearchResponse searchResponse, Response response) {
            // The query string is built from the category_id parameter alone, via
            // getSafeQueryString below. It is then handed, together with the response, to the
            // inherited loadContents.
            String safeQueryParams = getSafeQueryString();

            loadContents(searchResponse, safeQueryParams);
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            LogHelper.e(TAG, "error from retrofit " + retrofitError);

            // Failures are posted as ContentCall.ErrorEvent, so subscribers listen for that type;
            // there is no CategoryCall-specific error event.
            mEventBridge.post(ContentCall.ErrorEvent.create(retrofitError));
        }
    };

    public CategoryCall(EventBridge eventBridge) {
        super(eventBridge);
    }

    public void getCategory(long id, Map<String, String> queryParams, boolean initial) {

        mId = id;
        mQueryParams = queryParams;
        mInitial = initial;

        HatTrickApiFactory.getApi().getCategory(id, queryParams, categoryCallback);
    }

    @Override
    protected String getSafeQueryString() {

        StringBuilder sb = new StringBuilder();

        addParamToStringBuilder(sb, QUERY_PARAM_CATEGORY_ID);

        return sb.toString();
    }
}

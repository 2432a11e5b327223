/*
 * Requests the series collection with optional query parameters and posts it, sorted, on an
 * EventBridge. getMySeriesCollection stores the query map in a field before it starts the request.
 * When the response arrives, the shared callback reads that field to choose the sort order. The
 * success and error events extend the generic content events, so they carry the same fields.
 */
package ca.zalvorio.hattrick.api.myseries;

import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.api.HatTrickApiFactory;
import ca.zalvorio.hattrick.api.SearchCall;
import ca.zalvorio.hattrick.api.content.ContentCall;
import ca.zalvorio.hattrick.data.abstracts.ContentAbstract;
import ca.zalvorio.hattrick.library.EventBridge;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MySeriesCollectionCall {

	private static final String TAG = MySeriesCollectionCall.class.getSimpleName();

	public static class SuccessEvent extends ContentCall.SuccessEvent {

		public SuccessEvent(Map<String, String> queryMap, MySeriesCollectionResponse response) {
			super(queryMap, response);
		}

		public static SuccessEvent create(Map<String, String> queryMap, MySeriesCollectionResponse response) {
			return new SuccessEvent(queryMap, response);
		}
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class MySeriesCollectionResponse extends ContentCall.ContentResponse {
	}

	public static class ErrorEvent extends ContentCall.ErrorEvent {
		public ErrorEvent(Exception exception) {
			super(exception);
		}

		public static ErrorEvent create(Exception exception) {
			return new ErrorEvent(exception);
		}
	}

	private Callback<MySeriesCollectionResponse>  mSeriesCallback = new Callback<MySeriesCollectionResponse>() {
		@Override
		public void success(MySeriesCollectionResponse mySeriesCollectionResponse, Response response) {
			// The sort order is chosen for each response. When the stored query sets the sort key
			// to the recent value, items are ordered by UpdatedAtComparator. Any other value, a
			// missing key or a null map gives title order. The list is sorted in place before the
			// event is posted.
			if (mQueryMap != null && SearchCall.QUERY_VALUE_RECENT.equals(mQueryMap.get(SearchCall.QUERY_PARAM_SORT))) {
				Collections.sort(mySeriesCollectionResponse.getContents(), new ContentAbstract.UpdatedAtComparator());
			} else {
				Collections.sort(mySeriesCollectionResponse.getContents(), new ContentAbstract.TitleComparator());
			}
			mEventBridge.post(new SuccessEvent(mQueryMap, mySeriesCollectionResponse));
		}

		@Override
		public void failure(RetrofitError error) {
			LogHelper.e(TAG, "error from retrofit " + error);

			mEventBridge.post(new ErrorEvent(error));
		}
	};

	/**
	 * Holds the map from the latest getMySeriesCollection call. A second call made before the
	 * first response arrives replaces it, so both responses are then sorted by the newer map.
	 */
	private Map<String, String> mQueryMap;
	private EventBridge mEventBridge;

	public MySeriesCollectionCall(EventBridge bus) {
		mEventBridge = bus;
	}

	public void getMySeriesCollection() {
		// An empty map adds no query parameters and leads to title ordering.
		getMySeriesCollection(new HashMap<String, String>());
	}

	public void getMySeriesCollection(Map<String, String> queryMap) {
		mQueryMap = queryMap;
		HatTrickApiFactory.getApi().getMySeriesCollection(queryMap, mSeriesCallback);
	}
}

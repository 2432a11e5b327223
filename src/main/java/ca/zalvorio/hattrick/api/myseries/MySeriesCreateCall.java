/*
 * Creates a series on the server from a title, notes and article ids, logs an analytics event on
 * success, and posts a success or error event on an EventBridge. createSeries wraps the fields in
 * a MySeriesUpdateBody inside a MySeriesRequest, which MySeriesSerializer writes under
 * training_plan, and starts the call. It then builds an analytics bundle, which the success
 * callback extends with the new series id before logging.
 */
package ca.zalvorio.hattrick.api.myseries;

import android.os.Bundle;

import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.api.HatTrickApiFactory;
import ca.zalvorio.hattrick.api.content.SeriesCall;
import ca.zalvorio.hattrick.library.EventBridge;
import ca.zalvorio.hattrick.util.Analytics;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MySeriesCreateCall {

	private static final String TAG = MySeriesCreateCall.class.getSimpleName();

	public static class SuccessEvent {

		public static SuccessEvent create() {
			return new SuccessEvent();
		}
	}

	public static class ErrorEvent {
		public Exception mException;

		public ErrorEvent(Exception e) {
			mException = e;
		}

		public static ErrorEvent create(Exception exception) {
			return new ErrorEvent(exception);
		}
	}

	private Callback<SeriesCall.SeriesResponse> createSeriesCallback = new Callback<SeriesCall.SeriesResponse>() {

		@Override
		public void success(SeriesCall.SeriesResponse seriesResponse, Response response) {

			// handle successes
			mAnalyticsBundle.putLong(Analytics.Param.ID, seriesResponse.getSeries().getId());
			Analytics.logEvent(Analytics.Event.CREATE_TRAINING_PLAN, mAnalyticsBundle);
			mEventBridge.post(new SuccessEvent());
		}

		@Override
		public void failure(RetrofitError error) {

			// handle errors
			LogHelper.e(TAG, "error from retrofit " + error);

			mEventBridge.post(new ErrorEvent(error));
		}
	};
	private EventBridge mEventBridge;
	private Bundle mAnalyticsBundle;

	public MySeriesCreateCall(EventBridge bus) {
		mEventBridge = bus;
	}

	public void createSeries(String title, String notes) {
		// Starts the series with no articles; the empty list is sent as "entry_ids":[].
		createSeries(title, notes, new ArrayList<Long>());
	}

	public void createSeries(String title, String notes, List<Long> articleIds) {
		MySeriesCall.MySeriesUpdateBody updateBody = new MySeriesCall.MySeriesUpdateBody(title, notes, articleIds);
		HatTrickApiFactory.getApi().createSeries(new MySeriesRequest(updateBody), createSeriesCallback);

		mAnalyticsBundle = new Bundle();
		mAnalyticsBundle.putString(Analytics.Param.NAME, title);
		// List.toString gives text such as "[3, 7]". A null list would already have thrown in
		// MySeriesUpdateBody.
		mAnalyticsBundle.putString(Analytics.Param.IDS, articleIds.toString());
	}
}

/*
 * Sends a new title, notes and article list for an existing series and reports the result on an
 * EventBridge. updateSeries builds the same MySeriesUpdateBody and MySeriesRequest as creation and
 * passes the series id to the API separately. It then fills an analytics bundle with the name, id
 * and article ids. The success callback logs that bundle as an update event and does not read the
 * returned series.
 */
package ca.zalvorio.hattrick.api.myseries;

import android.os.Bundle;

import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.api.HatTrickApiFactory;
import ca.zalvorio.hattrick.api.content.SeriesCall;
import ca.zalvorio.hattrick.library.EventBridge;
import ca.zalvorio.hattrick.util.Analytics;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MySeriesUpdateCall {

	private static final String TAG = MySeriesUpdateCall.class.getSimpleName();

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

	private Callback<SeriesCall.SeriesResponse> updateSeriesCallback = new Callback<SeriesCall.SeriesResponse>() {

		@Override
		public void success(SeriesCall.SeriesResponse seriesResponse, Response response) {

			// handle successes
			Analytics.logEvent(Analytics.Event.UPDATE_TRAINING_PLAN, mAnalyticsBundle);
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

	public MySeriesUpdateCall(EventBridge bus) {
		mEventBridge = bus;
	}

	public void updateSeries(long seriesId, String title, String notes, List<Long> articleIds) {
		// The whole list is sent as entry_ids; the body has no field for separate additions or
		// removals.
		MySeriesCall.MySeriesUpdateBody updateBody = new MySeriesCall.MySeriesUpdateBody(title, notes, articleIds);
		HatTrickApiFactory.getApi().updateSeries(seriesId, new MySeriesRequest(updateBody), updateSeriesCallback);

		mAnalyticsBundle = new Bundle();
		mAnalyticsBundle.putString(Analytics.Param.NAME, title);
		mAnalyticsBundle.putLong(Analytics.Param.ID, seriesId);
		mAnalyticsBundle.putString(Analytics.Param.IDS, articleIds.toString());
	}
}

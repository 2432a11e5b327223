/*
 * Deletes a series by id on the server and reports the outcome on an EventBridge. The success
 * event carries no data. Failures are logged and posted as an ErrorEvent that holds the
 * RetrofitError.
 */
package ca.zalvorio.hattrick.api.myseries;

import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.api.HatTrickApiFactory;
import ca.zalvorio.hattrick.library.EventBridge;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MySeriesDeleteCall {

	private static final String TAG = MySeriesDeleteCall.class.getSimpleName();

	public static class SuccessEvent {

		public static SuccessEvent create() {
			return new SuccessEvent();
		}
	}

	public static class ErrorEvent {
		public final Exception mException;

		public ErrorEvent(Exception exception) {
			mException = exception;
		}

		public static ErrorEvent create(Exception exception) {
			return new ErrorEvent(exception);
		}
	}

	/**
	 * Typed as the raw Response, so no body is deserialized on success and nothing from it reaches
	 * the event.
	 */
	private Callback<Response> mSeriesDeleteCallback = new Callback<Response>() {
		@Override
		public void success(Response seriesResponse, Response response) {

			mEventBridge.post(new SuccessEvent());
		}

		@Override
		public void failure(RetrofitError error) {
			LogHelper.e(TAG, "error from retrofit " + error);

			mEventBridge.post(new ErrorEvent(error));
		}
	};
	private EventBridge mEventBridge;

	public MySeriesDeleteCall(EventBridge bus) {
		mEventBridge = bus;
	}

	public void deleteMySeries(long seriesId) {
		HatTrickApiFactory.getApi().deleteMySeries(seriesId, mSeriesDeleteCallback);
	}
}

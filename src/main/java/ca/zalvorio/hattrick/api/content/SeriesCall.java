/*
 * Fetches one series by id through the shared API client and reports the outcome on the event
 * bridge passed to the constructor. getSeries only starts the asynchronous call. On success, the
 * callback posts a SuccessEvent holding only the parsed series id. When the body goes through
 * SeriesDeserializer, the series and its related content are already in the database by then.
 * Failures are logged and posted as an ErrorEvent.
 */
package ca.zalvorio.hattrick.api.content;

import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.api.HatTrickApiFactory;
import ca.zalvorio.hattrick.data.gen.Content;
import ca.zalvorio.hattrick.library.EventBridge;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SeriesCall {

    private final static String TAG = SeriesCall.class.getSimpleName();

    private EventBridge mEventBridge;

    private Callback<SeriesResponse> mSeriesCallback = new Callback<SeriesResponse>() {
        @Override
        public void success(SeriesResponse seriesResponse, Response response) {
            // The id comes from the response body, not from the id passed to getSeries.
            mEventBridge.post(SuccessEvent.create(seriesResponse.getSeries().getId()));
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            LogHelper.e(TAG, "error from retrofit " + retrofitError);

            mEventBridge.post(ErrorEvent.create(retrofitError));
        }
    };

    public SeriesCall(EventBridge eventBridge) {
        mEventBridge = eventBridge;
    }

    public void getSeries(long id) {
        HatTrickApiFactory.getApi().getSeries(id, mSeriesCallback);
    }

    public static class SuccessEvent {
        public final Long mId;

        public SuccessEvent(Long id) {
            mId = id;
        }

        public static SuccessEvent create(Long id) {
            return new SuccessEvent(id);
        }
    }

    public static class ErrorEvent {
        public final Exception mException;

        public ErrorEvent(Exception e) {
            mException = e;
        }

        public static ErrorEvent create(Exception e) {
            return new ErrorEvent(e);
        }
    }

    /**
     * Plain holder for the parsed series, filled by SeriesDeserializer through setSeries.
     */
    public static class SeriesResponse {

        private Content mSeries;

        public Content getSeries() {
            return mSeries;
        }

        public void setSeries(Content series) {
            mSeries = series;
        }
    }
}

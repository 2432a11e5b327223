/*
 * Fetches one series by id through the shared API and reports the result on an EventBridge instead
 * of returning it. getMySeries passes the id and one reusable callback to the API. The callback
 * posts a SuccessEvent with the id read back from the response, or logs the error and posts an
 * ErrorEvent. The file also defines MySeriesUpdateBody, the JSON body that the create and update
 * calls share.
 */
package ca.zalvorio.hattrick.api.myseries;

import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.api.HatTrickApiFactory;
import ca.zalvorio.hattrick.api.content.SeriesCall;
import ca.zalvorio.hattrick.library.EventBridge;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MySeriesCall {

	private static final String TAG = MySeriesCall.class.getSimpleName();

	/**
	 * Carries the id read from the series object in the response, not the id that was passed to
	 * getMySeries.
	 */
	public static class SuccessEvent {
		public final Long mId;

		public SuccessEvent(Long id) {
			mId = id;
		}

		public static SuccessEvent create(Long id) {
			return new SuccessEvent(id);
		}
	}

	/**
	 * Unknown properties are ignored when this type is read. When written, it produces title,
	 * notes and entry_ids; for example, ids [3, 7] become "entry_ids":[3,7].
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class MySeriesUpdateBody {

		@JsonProperty("title")
		String mTitle;

		@JsonProperty("notes")
		String mNotes;

		@JsonProperty("entry_ids")
		Long[] mArticleIds;

		public MySeriesUpdateBody(String title, String notes, List<Long> articleIds) {
			mTitle = title;
			mNotes = notes;
			// The list is copied into an array of the same size, so later changes to the caller's
			// list do not alter the body. An empty list gives an empty array, and a null list
			// throws here.
			mArticleIds = new Long[articleIds.size()];
			articleIds.toArray(mArticleIds);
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

	private Callback<SeriesCall.SeriesResponse> mSeriesCallback = new Callback<SeriesCall.SeriesResponse>() {
		@Override
		public void success(SeriesCall.SeriesResponse seriesResponse, Response response) {
			mEventBridge.post(new SuccessEvent(seriesResponse.getSeries().getId()));
		}

		@Override
		public void failure(RetrofitError error) {
			LogHelper.e(TAG, "error from retrofit " + error);

			mEventBridge.post(new ErrorEvent(error));
		}
	};

	private EventBridge mEventBridge;

	public MySeriesCall(EventBridge bus) {
		mEventBridge = bus;
	}

	public void getMySeries(long contentId) {
		HatTrickApiFactory.getApi().getMySeries(contentId, mSeriesCallback);
	}
}

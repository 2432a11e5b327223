/*
 * Requests one of four fixed sections, choosing the endpoint by the section id. The response body
 * is parsed into the database by SectionDeserializer, so on success only the section id is posted
 * in a SuccessEvent. Failures are logged and posted as an ErrorEvent. The id lives in an instance
 * field set before the request, so it is the value the callback reports.
 */
package ca.zalvorio.hattrick.api;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.data.gen.Section;
import ca.zalvorio.hattrick.library.EventBridge;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SectionCall {

    private static final String TAG = SectionCall.class.getSimpleName();

    private EventBridge mEventBridge;
    /**
     * Read by the callback when the response arrives. A second getSection on the same instance
     * before the first answers changes the id the first success reports.
     */
    private int mSectionId;

    private Callback<SectionResponse> sectionCallback = new Callback<SectionResponse>() {


        @Override
        public void success(SectionResponse sectionResponse, Response response) {
            // The parsed body is not used; listeners get only the id and read the stored section
            // themselves.
            mEventBridge.post(SuccessEvent.create(mSectionId));

        }

        @Override
        public void failure(RetrofitError error) {
            LogHelper.e(TAG, "error from retrofit " + error);
            mEventBridge.post(ErrorEvent.create(error));
        }
    };

    public SectionCall(EventBridge eventBridge) {
        mEventBridge = eventBridge;
    }

    //Fetches the contents and populates the database
    //Then posts an event saying that it's done
    public void getSection(int id) {
        mSectionId = id;
        // An id matching none of the four constants sends no request and posts no event, so a
        // listener waiting on it would never hear back.
        if (id == App.SECTION_FEATURED_ID) {
            HatTrickApi api = HatTrickApiFactory.getApi();
            api.getFeatured(sectionCallback);
        } else if (id == App.SECTION_COACH_ID) {
            HatTrickApi api = HatTrickApiFactory.getApi();
            api.getCoachDevelopment(sectionCallback);
        } else if (id == App.SECTION_PLAYER_ID) {
            HatTrickApi api = HatTrickApiFactory.getApi();
            api.getPlayerDevelopment(sectionCallback);
        } else if (id == App.SECTION_LEARNING_ID) {
            HatTrickApi api = HatTrickApiFactory.getApi();
            api.getLearningResources(sectionCallback);
        }

    }

    /**
     * Holds the Section that SectionDeserializer parses and saves.
     */
    public static class SectionResponse {
        private Section mSection;

        public Section getSection() {
            return mSection;
        }

        public void setSection(Section section) {
            mSection = section;
        }
    }

    public static class SuccessEvent {
        /**
         * Lets listeners tell which section finished loading when several are requested.
         */
        public final int mId;

        public SuccessEvent(int id) {
            mId = id;

        }

        public static SuccessEvent create(int id) {
            return new SuccessEvent(id);
        }
    }

    public static class ErrorEvent {
        public Exception mException;

        public ErrorEvent(Exception e) {
            mException = e;
        }

        public static ErrorEvent create(Exception e) {
            return new ErrorEvent(e);
        }
    }
}

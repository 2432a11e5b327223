/*
 * Fetches the lists offered at registration and relays the outcome through the event bridge.
 * Success posts a SuccessEvent carrying a RegistrationInfo of age groups and positions; failure
 * logs the Retrofit error and posts it in an ErrorEvent. RegistrationInfoDeserializer builds
 * objects of the RegistrationInfo type and rewrites the stored age groups, positions and roles
 * while doing so.
 */
package ca.zalvorio.hattrick.api.registration;

import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.api.HatTrickApiFactory;
import ca.zalvorio.hattrick.data.gen.AgeGroup;
import ca.zalvorio.hattrick.data.gen.Position;
import ca.zalvorio.hattrick.library.EventBridge;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * This class handles the calls to get the registration info
 */
public class RegistrationInfoCall {
    private static final String TAG = RegistrationInfoCall.class.getSimpleName();

    private EventBridge mEventBridge;

    public RegistrationInfoCall(EventBridge eventBridge) {
        mEventBridge = eventBridge;
    }

    /**
     * Returns immediately; the single callback field below handles every response for this
     * instance, so listeners must watch the bridge for the result.
     */
    public void getRegistrationInfo() {
        HatTrickApiFactory.getApi().getRegistrationInfo(mRegistrationInfoCallback);
    }

    private Callback<RegistrationInfo> mRegistrationInfoCallback = new Callback<RegistrationInfo>() {
        @Override
        public void success(RegistrationInfo registrationInfo, Response response) {
            mEventBridge.post(SuccessEvent.create(registrationInfo));
        }

        @Override
        public void failure(RetrofitError error) {
            LogHelper.e(TAG, "error from retrofit " + error);
            mEventBridge.post(ErrorEvent.create(error));
        }

    };

    public static class SuccessEvent {
        public final RegistrationInfo mRegistrationInfo;
        public SuccessEvent(RegistrationInfo registrationInfo) {
            mRegistrationInfo = registrationInfo;
        }
        public static SuccessEvent create(RegistrationInfo registrationInfo) {
            return new SuccessEvent(registrationInfo);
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
     * Holds the two lists as given, without copying. Roles are not carried here, even though the
     * deserializer also stores them.
     */
    public static class RegistrationInfo {
        public final List<AgeGroup> mAgeGroups;
        public final List<Position> mPositions;

        public RegistrationInfo(List<AgeGroup> ageGroups, List<Position> positions) {
            mAgeGroups = ageGroups;
            mPositions = positions;
        }
    }

}

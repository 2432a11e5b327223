/*
 * Sends a request that raises a content item's read count, with the response thrown away. It also
 * provides a one-shot five-second timer that posts a TimerFinishedEvent with the item id on the
 * shared bus when it runs out. Callers pause the timer with stop and resume it with
 * startIfUnfinished. Resuming starts a fresh five seconds, and once the timer has finished it
 * never starts again.
 */
package ca.zalvorio.hattrick.api;

import android.os.CountDownTimer;

import ca.zalvorio.hattrick.library.BusProvider;

import retrofit.ResponseCallback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ReadsUpdateCall {

    /**
     * Shared by every request from this instance, and both methods do nothing, so neither the
     * result nor a failure reaches the caller.
     */
    private ResponseCallback mEmptyCallback = new ResponseCallback() {
        @Override
        public void success(Response response) {

        }

        @Override
        public void failure(RetrofitError error) {

        }
    };

    public void incrementReadCount(long id) {
        HatTrickApi api = HatTrickApiFactory.getApi();
        EmptyRequest emptyRequest = new EmptyRequest();
        api.incrementReads(id, emptyRequest, mEmptyCallback);

    }

    public static class ReadUpdateTimer extends CountDownTimer {

        /**
         * 5 * 1000 = 5000 ms is passed as both the total length and the tick interval, so onTick
         * has nothing useful to do.
         */
        private static final long EXPIRY_TIME = 5 * 1000;
        private long mId;
        private boolean mIsRunning;
        private boolean mIsFinished;

        public ReadUpdateTimer(long id) {
            super(EXPIRY_TIME, EXPIRY_TIME);
            mId = id;
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            BusProvider.getInstance().post(new TimerFinishedEvent(mId));
            // Set after the event is posted. From then on startIfUnfinished is a no-op, even
            // though mIsRunning stays true.
            mIsFinished = true;
        }

        public void stop() {
            mIsRunning = false;
            this.cancel();
        }

        public void startIfUnfinished() {
            // Both flags are checked, so a running timer is not restarted and a finished one is
            // never reused.
            if (!mIsFinished && !mIsRunning) {
                mIsRunning = true;
                this.start();
            }
        }

        public static class TimerFinishedEvent {
            private long mId;

            public TimerFinishedEvent(long id) {
                mId = id;
            }

            public long getId() {
                return mId;
            }
        }
    }
}

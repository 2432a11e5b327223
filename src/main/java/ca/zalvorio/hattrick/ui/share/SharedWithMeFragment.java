/*
 * Lists the content other users have shared with the signed-in user. SharedContentFragment
 * provides the list and the empty state, and this class supplies only what differs: the
 * empty-state strings, a share card adapter and a loader. The loader waits for the user call to
 * succeed before it requests the shares. User errors and content results are passed straight to
 * the base loader.
 */
package ca.zalvorio.hattrick.ui.share;

import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.api.content.ContentCall;
import ca.zalvorio.hattrick.api.share.SharedWithMeCall;
import ca.zalvorio.hattrick.api.user.UserCall;
import ca.zalvorio.hattrick.card.CardAdapter;
import ca.zalvorio.hattrick.card.CardShareAdapter;
import ca.zalvorio.hattrick.ui.contents.ShowResults;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class SharedWithMeFragment extends SharedContentFragment {

    private class SharedWithMeContentLoader extends SharedContentLoader {

        public SharedWithMeContentLoader(ShowResults showResults) {
            super(showResults);
        }

        @Subscribe
        @Override
        public void onUserSuccess(UserCall.SuccessEvent event) {
            // The shares request waits for the user to load, and it reuses the base loader's
            // mParams and mInitial. Results are posted to the enclosing fragment's event bridge.
            new SharedWithMeCall(SharedWithMeFragment.this.mEventBridge).getShares(mParams, mInitial);
        }

        @Subscribe
        @Override
        public void onUserError(UserCall.ErrorEvent event) {
            super.onUserError(event);
        }

        @Subscribe
        @Override
        public void onSuccess(ContentCall.SuccessEvent event) {
            super.onSuccess(event);
        }

        @Subscribe
        @Override
        public void onError(ContentCall.ErrorEvent event) {
            super.onError(event);
        }

    }

    public static SharedWithMeFragment newInstance() {
        return new SharedWithMeFragment();
    }

    @Override
    protected String getEmptyTitle() {
        return getString(R.string.shared_with_me_empty_title);
    }

    @Override
    protected String getEmptySubtitle() {
        return getString(R.string.shared_with_me_empty_subtitle);
    }

    @Override
    protected CardAdapter createCardAdapter() {
        // The adapter starts empty, and the loader's results fill it later.
        return new CardShareAdapter(new ArrayList<>(), false);
    }

    @Override
    protected SharedContentLoader createContentLoader() {
        return new SharedWithMeContentLoader(this);
    }

}

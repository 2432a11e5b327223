/*
 * Puts SharedByMeFragment into the drawer layout's body and marks the shared-by-me menu item. Each
 * network state event re-runs the online check, which adds Util.offlineNavigation to the base
 * class's check.
 */
package ca.zalvorio.hattrick.ui.share;

import android.os.Bundle;

import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.ui.DrawerBaseActivity;
import ca.zalvorio.hattrick.util.OfflineModeNetworkStateReceiver;
import ca.zalvorio.hattrick.util.Util;

import com.squareup.otto.Subscribe;

/**
 * The drawer screen with the content the user has shared with team members.
 */
public class SharedByMeActivity extends DrawerBaseActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setTitle(R.string.nav_shared_by_me);

        // Added only on first creation, since a recreated activity already has the restored
        // fragment.
        if (bundle == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.body, SharedByMeFragment.newInstance())
                    .commit();
        }

        mMenuItemId = R.id.nav_shared_by_me;
    }

    @Override
    public void checkOnlineAccess() {
        super.checkOnlineAccess();
        Util.offlineNavigation(this);
    }

    /**
     * Called by the bus on network changes, so the offline navigation is applied again each time
     * the state flips.
     */
    @Subscribe
    public void onNetworkStateChangeEvent(OfflineModeNetworkStateReceiver.NetworkStateChangeEvent event) {
        checkOnlineAccess();
    }
}

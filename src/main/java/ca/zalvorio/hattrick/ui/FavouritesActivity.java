/*
 * A drawer screen that adds the favourites fragment only on a fresh start, since a restored
 * instance gets its fragment back from the fragment manager, and marks its drawer item. Each
 * online-access check, including one on every network change event from the bus, runs the base
 * check and then Util.offlineNavigation for this screen.
 */
package ca.zalvorio.hattrick.ui;

import android.os.Bundle;

import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.util.OfflineModeNetworkStateReceiver;
import ca.zalvorio.hattrick.util.Util;

import com.squareup.otto.Subscribe;

/**
 * The drawer screen with the user's favourites.
 */
public class FavouritesActivity extends DrawerBaseActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setTitle(R.string.nav_favourites);

        if (bundle == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.body, FavouritesFragment.newInstance())
                    .commit();
        }

        mMenuItemId = R.id.nav_favourites;
    }

    @Override
    public void checkOnlineAccess() {
        super.checkOnlineAccess();
        Util.offlineNavigation(this);
    }

    @Subscribe
    public void onNetworkStateChangeEvent(OfflineModeNetworkStateReceiver.NetworkStateChangeEvent event) {
        checkOnlineAccess();
    }
}

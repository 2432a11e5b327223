/*
 * Shows the training-plan list inside the drawer layout by hosting MySeriesFragment. It adds a
 * menu action that opens the create dialog for subscribed users and a premium prompt for everyone
 * else. Network state events rerun the online access check, which here also applies
 * Util.offlineNavigation.
 */
package ca.zalvorio.hattrick.ui.myseries;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.view.GravityCompat;

import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.data.gen.User;
import ca.zalvorio.hattrick.ui.DrawerBaseActivity;
import ca.zalvorio.hattrick.ui.PremiumFeatureDialogFragment;
import ca.zalvorio.hattrick.util.OfflineModeNetworkStateReceiver;
import ca.zalvorio.hattrick.util.Util;

import com.squareup.otto.Subscribe;

public class MySeriesActivity extends DrawerBaseActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        setTitle(R.string.navdrawer_item_trainingplans);

        // On recreation the fragment manager restores the existing fragment, so adding one only
        // when there is no saved state avoids a second copy.
        if (bundle == null) {
            MySeriesFragment mySeriesFragment = MySeriesFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.body, mySeriesFragment)
                    .commit();
        }

        mMenuItemId = R.id.nav_training_plans;
    }

    @Override
    public void checkOnlineAccess() {
        super.checkOnlineAccess();
        Util.offlineNavigation(this);
    }

    @Override
    protected boolean shouldLogScreen() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_myseries, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // The home button opens the navigation drawer from the start edge instead of
                // navigating up.
                mDrawerLayout.openDrawer(GravityCompat.START);
                return true;
            case R.id.new_series:
                showCreateSeriesDialog();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showCreateSeriesDialog() {
        if (User.getSignedInUser().hasValidSubscription()) {
            // A null id list makes the dialog create a series with no content attached.
            MySeriesCreateFragment mySeriesCreateFragment = MySeriesCreateFragment
                    .newInstance(null);
            mySeriesCreateFragment.show(getSupportFragmentManager(),
                    mySeriesCreateFragment.getClass().getName());
        } else {
            PremiumFeatureDialogFragment.show(getSupportFragmentManager());
        }
    }

    /**
     * Otto delivers this only while the activity is registered on the bus.
     */
    @Subscribe
    public void onNetworkStateChangeEvent(OfflineModeNetworkStateReceiver.NetworkStateChangeEvent event) {
        checkOnlineAccess();
    }
}

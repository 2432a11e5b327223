package ca.zalvorio.hattrick.ui;

import android.os.Bundle;

import ca.zalvorio.hattrick.R;

/**
 * The drawer screen with the downloaded content. It is the screen left when offline, so it works with no network.
 */
public class DownloadsActivity extends DrawerBaseActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setTitle(R.string.nav_downloads);

        if (bundle == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.body, DownloadsFragment.newInstance())
                    .commit();
        }

        mMenuItemId = R.id.nav_downloads;
    }
}

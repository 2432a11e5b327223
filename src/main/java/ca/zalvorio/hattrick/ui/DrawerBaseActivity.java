/*
 * Base activity that wraps each subclass layout in a navigation drawer, routes drawer taps to
 * other activities or to section changes, and shows or hides online-only entries after a
 * connectivity check. onCreate installs the drawer shell and restores the checked item id.
 * Subclasses then call setContentView, which inflates into the shell's body, and onPostCreate
 * wires the drawer once those views exist. mMenuItemId holds the checked entry and is shared by
 * the tap handler, section switching, resume and state saving. Each onResume re-checks that entry
 * and schedules an OfflineCheckTask.
 */
package ca.zalvorio.hattrick.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.data.gen.User;
import ca.zalvorio.hattrick.ui.account.AccountActivity;
import ca.zalvorio.hattrick.ui.base.BaseActivity;
import ca.zalvorio.hattrick.ui.myseries.MySeriesActivity;
import ca.zalvorio.hattrick.ui.share.SharedByMeActivity;
import ca.zalvorio.hattrick.ui.share.SharedWithMeActivity;
import ca.zalvorio.hattrick.ui.team.TeamActivity;
import ca.zalvorio.hattrick.util.OfflineModeNetworkStateReceiver;
import ca.zalvorio.hattrick.util.Util;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;

/**
 * A generic base class that holds a drawer and checks for online access
 */
public abstract class DrawerBaseActivity extends BaseActivity {
    private static final String TAG = DrawerBaseActivity.class.getSimpleName();

    // Navigation drawer:
    protected DrawerLayout mDrawerLayout;
    /**
     * Stays null when the layout has no drawer_layout or nav_view, and then setMenuChecked leaves
     * the menu unchanged.
     */
    private NavigationView mNavigationView;

    // Helper
    private Handler mHandler;

    // Delay to launch selected item after other UI actions (e.g. drawer, ripple)
    private static final int NAVDRAWER_LAUNCH_DELAY = 250;

    // Menu item Ids
    protected Integer mMenuItemId = null;
    /**
     * Bundle key under which onSaveInstanceState stores mMenuItemId and onCreate reads it back,
     * with nav_featured as the fallback.
     */
    private static final String CURRENT_MENU_ITEM_ID = "currentMenuItemIdKey";

    // URLS
    private final static String SUPPORT_URL = "https://help.sample-app.example";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Calls the superclass version on purpose, because the override below inflates into
        // R.id.body, which only exists after this base layout is set.
        super.setContentView(R.layout.activity_drawer_base);

        // The no-argument Handler binds to the calling thread, here the main thread, so delayed
        // drawer navigation runs on the UI thread.
        mHandler = new Handler();

        // On a fresh start mMenuItemId keeps the value from its initializer or from a subclass;
        // only a restored bundle overwrites it here.
        if (savedInstanceState != null) {
            // retrieve previous menu item selection if available
            mMenuItemId = savedInstanceState.getInt(CURRENT_MENU_ITEM_ID,
                                                              R.id.nav_featured);
        }
    }

    @Override
    public void setContentView(final int layoutResId) {
        // Subclass layouts are attached as children of the body LinearLayout inside the drawer
        // shell, so subclasses must call super.onCreate before setContentView.
        LinearLayout viewContainer = findViewById(R.id.body);
        getLayoutInflater().inflate(layoutResId, viewContainer, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // goToNavDrawerItem unchecks every tapped item, so resuming checks the stored entry again.
        setMenuChecked();
        checkOnlineAccess();
        // The network receiver is enabled only while this activity is resumed and is disabled
        // again in onPause.
        OfflineModeNetworkStateReceiver.enable();
    }

    @Override
    protected void onPause() {
        super.onPause();
        OfflineModeNetworkStateReceiver.disable();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs after the subclass onCreate has inflated its content, so the drawer views can be
        // found; an activity without drawer_layout gets no drawer wiring.
        mDrawerLayout = findViewById(R.id.drawer_layout);
        if (mDrawerLayout == null) {
            return;
        }

        mNavigationView = findViewById(R.id.nav_view);
        if (mNavigationView != null) {
            setupDrawerContent();
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved so that a recreated activity checks the same drawer entry again.
        outState.putInt(CURRENT_MENU_ITEM_ID, mMenuItemId);
        super.onSaveInstanceState(outState);
    }

    public void checkOnlineAccess() {
        final Handler handler = new Handler();
        // Each call posts a new check after Util.OFFLINE_MODE_DELAY on a handler for the calling
        // thread, so every resume triggers its own check.
        handler.postDelayed(new OfflineCheckTask(this), Util.OFFLINE_MODE_DELAY);
    }


    // ============================================ MENU ===============================================================


    private void setupDrawerContent() {
        setMenuChecked();

        mNavigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(final MenuItem menuItem) {

                        // Navigation waits NAVDRAWER_LAUNCH_DELAY (250 ms), so the drawer close
                        // and the ripple start before a new screen or section takes over.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                goToNavDrawerItem(menuItem);
                            }
                        }, NAVDRAWER_LAUNCH_DELAY);

                        mDrawerLayout.closeDrawers();
                        return true;
                    }
                });

        //Set Header Menu
        View headerView = mNavigationView.getHeaderView(0);
        if (headerView != null) {
            // The header needs a signed-in user whenever a drawer is set up, since its name and
            // email are read without a null check.
            User user = User.getSignedInUser();
            TextView textView = headerView.findViewById(R.id.headerview_name_textview);
            textView.setText(user.getFullName());
            textView = headerView.findViewById(R.id.headerview_email_textview);
            textView.setText(user.getEmail());
        }
    }

    private void setMenuChecked() {
        if (mNavigationView != null) {
            // Looks up the stored id; an id that is not in this menu leaves every item unchanged.
            MenuItem menuItem = mNavigationView.getMenu().findItem(mMenuItemId);
            if (menuItem != null) {
                menuItem.setChecked(true);
            }
        }
    }


    private void goToNavDrawerItem(MenuItem menuItem) {
        // Only the four section entries store their id in mMenuItemId, so after returning from,
        // for example, Settings, onResume checks the previous section again.
        menuItem.setChecked(false);


        switch (menuItem.getItemId()) {
            case R.id.nav_account:
                startActivity(new Intent(this, AccountActivity.class));
                break;
            case R.id.nav_coaching:
                mMenuItemId = menuItem.getItemId();
                changeToSection(App.SECTION_COACH_ID);
                break;
            case R.id.nav_downloads:
                startActivity(new Intent(this, DownloadsActivity.class));
                break;
            case R.id.nav_favourites:
                startActivity(new Intent(this, FavouritesActivity.class));
                break;
            case R.id.nav_featured:
                mMenuItemId = menuItem.getItemId();
                changeToSection(App.SECTION_FEATURED_ID);
                break;
            case R.id.nav_player_dev:
                mMenuItemId = menuItem.getItemId();
                changeToSection(App.SECTION_PLAYER_ID);
                break;
            case R.id.nav_resources:
                mMenuItemId = menuItem.getItemId();
                changeToSection(App.SECTION_LEARNING_ID);
                break;
            case R.id.nav_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.nav_shared_by_me:
                startActivity(new Intent(this, SharedByMeActivity.class));
                break;
            case R.id.nav_shared_with_me:
                startActivity(new Intent(this, SharedWithMeActivity.class));
                break;
            case R.id.nav_support:
                // Support opens the URL in whichever app handles ACTION_VIEW, not in a screen of
                // this app.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SUPPORT_URL)));
                break;
            case R.id.nav_team:
                startActivity(new Intent(this, TeamActivity.class));
                break;
            case R.id.nav_training_plans:
                startActivity(new Intent(this, MySeriesActivity.class));
                break;
            case R.id.sign_out:
                // Sign-out is only confirmed here; LogoutClickListener performs it on OK, and
                // Cancel just dismisses the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                builder.setMessage(R.string.warning_sign_out)
                        .setTitle(R.string.warning);
                builder.setNegativeButton(R.string.cancel, null);
                builder.setPositiveButton(android.R.string.ok, new LogoutClickListener());

                AlertDialog dialog = builder.create();
                dialog.show();
        }

    }

    private void changeToSection(int section) {
        // Inside a SectionActivity the section changes in place and the entry just stored is
        // checked. Otherwise a SectionActivity is started with the section id extra and CLEAR_TOP,
        // which clears activities above an existing one in the task instead of stacking another
        // copy.
        if (this instanceof SectionActivity) {
            SectionActivity activity = (SectionActivity) this;
            activity.changeSection(section);
            setMenuChecked();
        } else {
            Intent sectionIntent = new Intent(this, SectionActivity.class);
            sectionIntent.putExtra(SectionActivity.SECTION_ID_KEY, section);
            sectionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(sectionIntent);
        }
    }

    /**
     * Maps a section id back to its drawer entry. PLAYER, COACH and LEARNING have their own items,
     * and every other id falls back to nav_featured.
     */
    protected void changeMenuToSection(int section) {
        switch (section) {
            case App.SECTION_PLAYER_ID:
                mMenuItemId = R.id.nav_player_dev;
                break;
            case App.SECTION_COACH_ID:
                mMenuItemId = R.id.nav_coaching;
                break;
            case App.SECTION_LEARNING_ID:
                mMenuItemId = R.id.nav_resources;
                break;
            default:
                mMenuItemId = R.id.nav_featured;
                break;
        }
        setMenuChecked();
    }


    // ==================================== INNER CLASSES ===================================================


    private static class OfflineCheckTask implements Runnable {
        /**
         * Held weakly so that a pending delayed check does not keep the activity alive; if the
         * activity was collected, run does nothing.
         */
        private WeakReference<Activity> mWeakActivity;

        public OfflineCheckTask(Activity activity) {
            mWeakActivity = new WeakReference<>(activity);
        }

        public void run() {
            Activity activity = mWeakActivity.get();
            if (activity != null) {

                // Check for network connectivity
                boolean online = Util.isNetworkAvailableSoon();

                // Looks the view up again because this static task cannot reach mNavigationView;
                // activities without a drawer skip the update.
                NavigationView navigationView = activity.findViewById(R.id.nav_view);
                if (navigationView != null) {
                    Resources resources = activity.getResources();
                    Menu menu = navigationView.getMenu();

                    // Set specific menu items
                    menu.setGroupVisible(R.id.nav_group_online, online);
                    // One flag drives the online group and these five items together, so going
                    // offline hides all of them at once.
                    menu.findItem(R.id.nav_favourites).setVisible(online);
                    menu.findItem(R.id.nav_shared_by_me).setVisible(online);
                    menu.findItem(R.id.nav_shared_with_me).setVisible(online);
                    menu.findItem(R.id.nav_training_plans).setVisible(online);
                    menu.findItem(R.id.nav_team).setVisible(online);

                    // Set header
                    View headerView = navigationView.getHeaderView(0);
                    if (headerView != null) {
                        View offlineTextView = headerView.findViewById(R.id.nav_header_offline_textview);
                        // When offline, the offline label is shown, a long snackbar appears on the
                        // drawer layout and the header uses the secondary background; when online,
                        // the label hides and the header colour is restored.
                        offlineTextView.setVisibility(online ? View.GONE : View.VISIBLE);

                        if (!online) {
                            Snackbar.make(activity.findViewById(R.id.drawer_layout), R.string.offline_message, Snackbar.LENGTH_LONG).show();
                            headerView.setBackgroundColor(resources.getColor(R.color.background_secondary));
                        } else {
                            headerView.setBackgroundColor(resources.getColor(R.color.navdrawer_header_background));
                        }
                    }

                    // Re-set the last item's title to force the menu to refresh
                    MenuItem lastMenuItem = menu.getItem(menu.size() - 1);
                    // Needs the menu to have at least one item, because the last index is taken as
                    // size minus one.
                    lastMenuItem.setTitle(lastMenuItem.getTitle());
                }
            }
        }
    }

    private class LogoutClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            Util.signOut();
            Intent intent = new Intent(DrawerBaseActivity.this, WelcomeActivity.class);
            // NEW_TASK together with CLEAR_TASK removes every screen from the signed-in session,
            // so Back cannot return to them; finish ends this activity as well.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }
}

/*
 * Static helpers shared across the app: joining sorted names into comma lists, building SQLite
 * ORDER BY and IN clauses, checking network, storage and permissions, adjusting icon margins and
 * menu tints, and showing network errors in a Snackbar or Toast. Most helpers use App.sAppContext
 * instead of taking a context, so that context must be set before they run. signOut and
 * deleteAccount follow the same path: clear the auth token, wipe a DaoSession's tables through
 * deleteAllData, reset the Airship user, clear the regular preferences and refresh the API. The
 * permanent preferences survive this and keep the previous user's UUID. offlineNavigation posts a
 * delayed check that moves a still-live activity to the downloads screen when no network is
 * coming.
 */
package ca.zalvorio.hattrick.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.api.BackendError;
import ca.zalvorio.hattrick.api.HatTrickApiFactory;
import ca.zalvorio.hattrick.data.abstracts.UserAbstract;
import ca.zalvorio.hattrick.data.gen.DaoSession;
import ca.zalvorio.hattrick.data.gen.PlayerDevelopment;
import ca.zalvorio.hattrick.data.gen.Tag;
import ca.zalvorio.hattrick.data.gen.User;
import ca.zalvorio.hattrick.library.AuthTokenStore;
import ca.zalvorio.hattrick.library.airship.AirshipHelper;
import ca.zalvorio.hattrick.ui.DownloadsActivity;
import ca.zalvorio.hattrick.ui.TutorialActivity;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.snackbar.Snackbar;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

public class Util {
    /**
     * Log tag used when an error body cannot be parsed in handleNetworkError.
     */
    static final String TAG = "Util";

    // Delay before checking if the user should be moved into offline mode
    public static final long OFFLINE_MODE_DELAY = 1000;

    /**
     * Player development names come first, then tag names, and each group is sorted alphabetically
     * on its own rather than merged; for example developments [Passing] and tags [Speed, Agility]
     * give "Passing, Agility, Speed". Neither list may be null.
     */
    public static String tagAndPlayerDevelopmentCommaString(List<Tag> tags,
                                                            List<PlayerDevelopment> playerDevelopments) {
        // Typed as CharSequence so both String lists can be added to it and passed to
        // commaSeparatedString.
        List<CharSequence> tagsAndDevelopments = new ArrayList<CharSequence>();
        List<String> names = new ArrayList<>();
        List<String> playerDevelopmentNames = new ArrayList<>();

        for (Tag tag : tags) {
            names.add(tag.getName());
        }

        for (PlayerDevelopment playerDevelopment : playerDevelopments) {
            playerDevelopmentNames.add(playerDevelopment.getName());
        }

        Collections.sort(names);
        Collections.sort(playerDevelopmentNames);

        tagsAndDevelopments.addAll(playerDevelopmentNames);
        tagsAndDevelopments.addAll(names);

        return commaSeparatedString(tagsAndDevelopments);
    }

    /**
     * Sorts the names alphabetically and joins them; an empty list gives "".
     */
    public static String playerDevelopmentCommaString(List<PlayerDevelopment> playerDevelopments) {
        List<String> names = new ArrayList<>();
        for (PlayerDevelopment playerDevelopment : playerDevelopments) {
            names.add(playerDevelopment.getName());
        }

        Collections.sort(names);
        return commaSeparatedString(names);

    }

    public static String tagCommaString(List<Tag> tags) {
        List<String> names = new ArrayList<>();
        for (Tag tag : tags) {
            names.add(tag.getName());
        }

        Collections.sort(names);

        return commaSeparatedString(names);
    }

    /**
     * Puts ", " between items, so ["a", "b"] gives "a, b" and an empty list gives "". The final
     * trim only removes whitespace at the start of the first item and the end of the last.
     */
    public static String commaSeparatedString(List<? extends CharSequence> cs) {
        StringBuilder sb = new StringBuilder();
        for (CharSequence t : cs) {
            // The separator depends on the builder's length, not on an item count, so an empty
            // leading item adds no separator: ["", "b"] gives "b".
            if (sb.length() > 0) {
                sb.append(", ");
            }

            sb.append(t);
        }

        return sb.toString().trim();
    }

    /**
     * Uses the caller's context and returns true only when a network is fully connected, not while
     * it is still connecting.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when there is no default network, so a missing network
        // counts as unavailable.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Check the current network state. This is different than isNetworkAvailable because it
     * returns true if the our network state is connecting
     * This is to be used when we want to assume we are going to have a network connection
     * soon as opposed to just before or after when we know for certain we do or don't have
     * a connection.
     *
     * @return true if network is connected or is trying to connect
     */
    public static boolean isNetworkAvailableSoon() {
        ConnectivityManager cm =
                (ConnectivityManager) App.sAppContext
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Trims the blank space around a scaled icon.
     * @param toFix ImageView with the RelativeLayout.LayoutParams
     */
    public static void trimIconViewRight(ImageView toFix) {
        // getDimension returns pixels as a float, and the cast truncates them.
        int iconMargin =
                (int)App.sAppContext.getResources().getDimension(R.dimen.icon_margin);
        int sideTrimSize = iconSideTrimSize();

        // The view must already have RelativeLayout.LayoutParams or this cast throws; the margins
        // are changed on that same params object.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toFix.getLayoutParams();

        // Despite its name, this value is used for the top and right margins, while left and
        // bottom get only the trim. With a trim of -6 and a margin of 4, the margins become left
        // -6, top -2, right -2, bottom -6.
        int bottomAndTopTrim = sideTrimSize + iconMargin;

        params.setMargins(sideTrimSize, bottomAndTopTrim, bottomAndTopTrim, sideTrimSize);
    }

    /**
     * Trims the blank space around a scaled icon.
     * @param toFix ImageView with the RelativeLayout.LayoutParams
     */
    public static void trimIconViewLeft(ImageView toFix) {
        // Same inputs as trimIconViewRight, but the icon margin is applied on the opposite
        // horizontal side.
        int iconMargin =
                (int)App.sAppContext.getResources().getDimension(R.dimen.icon_margin);
        int sideTrimSize = iconSideTrimSize();

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toFix.getLayoutParams();

        // This value is used for the left and top margins, while right and bottom get only the
        // trim; with a trim of -6 and a margin of 4, the margins become left -2, top -2, right -6,
        // bottom -6.
        int topAndBottomTrim = sideTrimSize + iconMargin;

        params.setMargins(topAndBottomTrim, topAndBottomTrim, sideTrimSize, sideTrimSize);
    }

    /**
     * Returns half of the space that a scaled-down icon leaves empty, as a negative pixel count
     * that pulls the margins inward. With a scale of 0.75 and a 48 px icon, 0.25 × 48 = 12, which
     * gives -6.
     */
    private static int iconSideTrimSize() {
        Resources res = App.sAppContext.getResources();
        TypedValue iconResize = new TypedValue();
        // card_icon_scale is read as a float resource; passing true resolves references to get the
        // final value.
        res.getValue(R.dimen.card_icon_scale, iconResize, true);
        float scale = 1 - iconResize.getFloat();
        float imageSize = res.getDimension(R.dimen.icon_size);
        // The minus sign applies to the truncated int before the division, and integer division
        // rounds toward zero, so a raw 13 becomes -13 / 2 = -6.
        return -(int)(scale * imageSize) / 2;
    }

    public static void tintMenuItem(MenuItem item) {
        // Uses the accent color when no color is given.
        tintMenuItem(item, R.color.accent);
    }

    /**
     * color is a color resource id, resolved through ContextCompat.getColor. A null item or an
     * item without an icon is left unchanged.
     */
    public static void tintMenuItem(MenuItem item, int color) {
        if (item == null) {
            return;
        }

        Drawable icon = item.getIcon();
        if (icon == null) {
            return;
        }

        // mutate makes this drawable stop sharing state with other drawables from the same
        // resource, so the tint does not spread to them; wrap allows tinting on older platform
        // versions.
        icon = DrawableCompat.wrap(icon.mutate());
        DrawableCompat.setTint(icon, ContextCompat.getColor(App.sAppContext, color));
        item.setIcon(icon);
    }

    public static void setUpArrow(ActionBar actionBar) {
        // A screen without an action bar is skipped.
        if (actionBar == null) {
            return;
        }

        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
    }

    /**
     * Returns true only when a Wi-Fi network is connected, whether or not it is the active
     * network.
     */
    public static boolean isOnWifi() {
        ConnectivityManager cm =
                (ConnectivityManager) App.sAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A device without Wi-Fi has no such network info.
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi != null && wifi.isConnected();
    }

    /**
     * Regular preferences, which signOut and deleteAccount clear completely, including the
     * tutorial flags set by startTutorial.
     */
    public static SharedPreferences getPrefs() {
        return App.sAppContext
                .getSharedPreferences(App.SHARED_PREF_KEY, Context.MODE_PRIVATE);
    }

    /**
     * Permanent preferences, which neither signOut nor deleteAccount clears; signOut stores the
     * previous user's UUID here.
     */
    public static SharedPreferences getPermanentPrefs() {
        return App.sAppContext
                .getSharedPreferences(App.SHARED_PREF_KEY_PERMANENT,
                        Context.MODE_PRIVATE);
    }

    /**
     * Creates an order by like SQL lite query.
     * @param identifiers identifiers we are ordering by either long or string only
     * @param key  SQLLite column key
     * @return  SQLLite formate order string.
     */
    public static String orderRawCreator(List<? extends Object> identifiers, String key) {
        // Each term key='id' DESC evaluates to 1 for rows that match, so matching rows sort first
        // and earlier identifiers take precedence. For example [5L, "x"] with key "_id" gives
        // "_id='5' DESC,_id='x' DESC".
        StringBuilder orderBy = new StringBuilder();
        for (Object identifier : identifiers) {
            if (orderBy.length() > 0) {
                orderBy.append(",");
            }

            // Only Long and String identifiers produce a term, and both are compared as quoted
            // text.
            if (identifier instanceof Long || identifier instanceof String) {
                // Escape quotes so the identifier stays a string literal
                String escaped = String.valueOf(identifier).replace("'", "''");
                orderBy.append(key + "='" + escaped + "' DESC");
            }
        }
        // An empty identifier list gives "".
        return orderBy.toString();

    }

    /**
     * Holds the activity through a weak reference so the pending delayed task does not keep a
     * closed activity in memory; if the activity has been collected, run does nothing.
     */
    private static class OfflineCheckTask implements Runnable {
        private WeakReference<Activity> mWeakActivity;
        public OfflineCheckTask(Activity activity) {
            mWeakActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void run() {
            final Activity activity = mWeakActivity.get();
            // The network is checked when the task runs, after the delay, and a network that is
            // still connecting does not trigger the switch.
            if (activity != null && !isNetworkAvailableSoon()) {
                Intent downloadsActivity = new Intent(activity.getBaseContext(),
                        DownloadsActivity.class);
                activity.startActivity(downloadsActivity);
                // The current activity is finished after the downloads screen starts, so going
                // back does not return to it.
                activity.finish();
            }
        }
    }

    public static void offlineNavigation(Activity activity) {
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one, normally the main thread; the check runs OFFLINE_MODE_DELAY (1000 ms)
        // later.
        new Handler().postDelayed(new OfflineCheckTask(activity),
                Util.OFFLINE_MODE_DELAY);
    }

    /**
     * Signs the user out: the auth token and all local data are cleared and the
     * signed in user's UUID is remembered in the permanent preferences.
     */
    public static void signOut() {
        AuthTokenStore.clearAuthToken();
        // The signed-in user is read before deleteAllData runs, since that call empties the User
        // table.
        User user = UserAbstract.getSignedInUser();
        if (user != null) {
            String usersUUID = user.getUuid();
            // The UUID is stored only when there is a signed-in user with a non-null UUID.
            if (usersUUID != null) {
                Util.getPermanentPrefs().edit().putString(App.PERM_PREFS_SETTING_OLD_CURRENT_USER_UUID,
                        usersUUID).apply();
            }
        }
        // Only the main session is wiped here; downloaded data in App.mLocalDaoSession stays,
        // unlike in deleteAccount.
        Util.deleteAllData(App.mDaoSession);
        AirshipHelper.resetCurrentUser();
        Util.getPrefs().edit()
                .clear()
                .apply();

        // Runs after the token and preferences are cleared, so the refreshed API starts without
        // the old session.
        HatTrickApiFactory.refreshAPI();
    }

    /**
     * Works like signOut, but also removes downloads and does not store the user's UUID.
     */
    public static void deleteAccount() {
        AuthTokenStore.clearAuthToken();
        Util.clearDownloads();
        Util.deleteAllData(App.mDaoSession);
        AirshipHelper.resetCurrentUser();
        Util.getPrefs().edit()
                .clear()
                .apply();

        HatTrickApiFactory.refreshAPI();
    }

    public static void clearDownloads() {
        // Wipes the downloads' separate local session and then lets DownloadService clean up its
        // own state.
        Util.deleteAllData(App.mLocalDaoSession);
        DownloadService.cleanup();
    }

    /**
     * Calls deleteAll on each DAO listed below; a table added to the session must also be added
     * here or its rows will remain after signOut, deleteAccount or clearDownloads.
     */
    private static void deleteAllData(DaoSession daoSession) {
        // Delete every table of the session

        daoSession.getAgeGroupDao().deleteAll();
        daoSession.getMetaTagDao().deleteAll();
        daoSession.getTagDao().deleteAll();

        daoSession.getContentDao().deleteAll();
        daoSession.getMetaTagToContentDao().deleteAll();
        daoSession.getTagToContentDao().deleteAll();
        daoSession.getAgeGroupToContentDao().deleteAll();
        daoSession.getCategoryDao().deleteAll();
        daoSession.getTagToCategoryDao().deleteAll();
        daoSession.getAgeGroupToCategoryDao().deleteAll();
        daoSession.getContentListDao().deleteAll();
        daoSession.getContentToContentListDao().deleteAll();
        daoSession.getSectionDao().deleteAll();
        daoSession.getContentListToSectionDao().deleteAll();
        daoSession.getBannerContentToSectionDao().deleteAll();
        daoSession.getContentBlockDao().deleteAll();
        daoSession.getSeriesToContentDao().deleteAll();

        daoSession.getUserDao().deleteAll();
        daoSession.getUserToAgeGroupDao().deleteAll();
        daoSession.getRoleDao().deleteAll();
        daoSession.getPositionDao().deleteAll();
        daoSession.getSearchDao().deleteAll();
        daoSession.getSearchToContentDao().deleteAll();

        daoSession.getSubscriptionDao().deleteAll();
        daoSession.getTeamDao().deleteAll();
        daoSession.getTeamMembershipDao().deleteAll();
        daoSession.getPlayerDevelopmentDao().deleteAll();
        daoSession.getPlayerDevelopmentToCategoryDao().deleteAll();
        daoSession.getPlayerDevelopmentToContentDao().deleteAll();

        daoSession.getSharedItemDao().deleteAll();
        daoSession.getShareDao().deleteAll();
        daoSession.getGroupShareDao().deleteAll();

    }

    /**
     * Using the parent's table name and column and the child table name and column we return a
     * list of all children items that have valid parents.
     * A valid parent is a parent with it's ID currently existing in the parent table
     * @return filter all child items by parents column
     */
    public static <T> List<T> getParentedData(final String parentColumn, final String parentTable,
                                              final String childColumn, final AbstractDao<T, Long> childDao) {

        // Builds "childColumn IN (SELECT DISTINCT X.parentColumn FROM parentTable X)". The names
        // are inserted as written, so they must be valid SQL identifiers. A child whose column is
        // NULL never matches IN, so it is not returned.
        String rawQuery = String.format("(SELECT DISTINCT X.%s FROM %s X)", parentColumn, parentTable);
        WhereCondition.StringCondition condition = new WhereCondition.StringCondition(childColumn + " IN " + rawQuery);
        QueryBuilder<T> items = childDao.queryBuilder();
        items = items.where(condition);
        return items.list();
    }

    /**
     * Using the parent's table name and column and the child table name and column we deleting all
     * children items that to not have valid parents.
     * A valid parent is a parent with it's ID currently existing in the parent table
     */
    public static <T> void deleteOrphans(final String parentColumn, final String parentTable,
                                  final String childColumn, final AbstractDao<T, Long> childDao) {

        // The same subquery as in getParentedData. Under SQL rules, NOT IN is never true for a
        // NULL child column, so children with no parent id are kept.
        String selectParents = String.format("(SELECT DISTINCT X.%s FROM %s X)", parentColumn, parentTable);
        WhereCondition.StringCondition condition = new WhereCondition.StringCondition(childColumn + " NOT IN " + selectParents);
        QueryBuilder<T> contentQuery = childDao.queryBuilder();
        contentQuery = contentQuery.where(condition);
        List<T> orphanedEntities = contentQuery.list();
        // Deletes the loaded orphans in one transaction; an empty list deletes nothing.
        childDao.deleteInTx(orphanedEntities);
    }

    public static void handleNetworkError(View snackbarHolderView, Exception exception,
                                          boolean preferFieldErrors) {
        // The generic message is kept for errors that are not RetrofitError and for Retrofit error
        // kinds other than HTTP and NETWORK.
        String message = App.sAppContext.getResources().getString(R.string.generic_error);
        if (exception instanceof RetrofitError) {
            RetrofitError retrofitError = (RetrofitError) exception;
            switch (retrofitError.getKind()) {
                case HTTP:
                    Response response = retrofitError.getResponse();
                    if (response != null) {
                        // The body is expected to be a TypedByteArray and is decoded with the
                        // platform's default charset.
                        String jsonResponse = new String(
                                ((TypedByteArray) response.getBody()).getBytes());
                        ObjectMapper objectMapper = JacksonHelper.getObjectMapper();
                        try {
                            BackendError backendError = objectMapper.readValue(jsonResponse,
                                    BackendError.class);
                            // When field errors are preferred and present, the first field error's
                            // message is used; an empty array falls back to the top-level message.
                            // Otherwise message is tried before error.
                            if (backendError.getErrors() != null && preferFieldErrors) {
                                BackendError.FieldError[] fieldErrors = backendError.getErrors();
                                message = fieldErrors.length > 0 ? fieldErrors[0].getMessage()
                                            : backendError.getMessage();
                            } else if (backendError.getMessage() != null) {
                                message = backendError.getMessage();
                            } else if (backendError.getError() != null){
                                message = backendError.getError();
                            }
                        } catch (IOException e) {
                            // When the body cannot be parsed, the raw body is logged and the
                            // generic message is kept.
                            LogHelper.e(TAG, "Couldn't deserialize error: " + jsonResponse, e);
                        }
                    }
                    break;
                case NETWORK:
                    message = App.sAppContext.getResources()
                            .getString(R.string.error_connection);
            }
        }

        // A Snackbar needs a view to attach to; without one, a Toast on the application context is
        // shown.
        if (snackbarHolderView != null) {
            Snackbar.make(snackbarHolderView, message, Snackbar.LENGTH_LONG).show();
        } else {
            Toast.makeText(App.sAppContext, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies source to target in 1 KB chunks, overwriting target. Both streams are closed whether
     * or not the copy succeeds; a failure is thrown to the caller.
     */
    public static void copyFile(File source, File target) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[1024];
                int read;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public static String convertURLToFilename(String string) {
        // A null input gives an empty filename rather than throwing.
        if (string == null) {
            return "";
        }
        // Keep only letters, digits, underscores and dots
        return string.replaceAll("[^a-zA-Z0-9_.]","");
    }


    public static File getPublicFileDirectory() {
        SharedPreferences prefs = getPrefs();
        // The folder name is App.FILE_DIRECTORY followed by the stored number, which defaults to
        // 0.
        int startFolder = prefs.getInt(App.PREFS_FILE_DIRECTORY_APPEND_KEY, 0);
        File publicDirectory = Environment
                .getExternalStoragePublicDirectory(App.FILE_DIRECTORY + startFolder);
        // mkdirs creates any missing parent folders and does nothing if the folder already exists.
        publicDirectory.mkdirs();
        return publicDirectory;
    }

    public static boolean isExternalStorageAccessible() {
        String state = Environment.getExternalStorageState();
        // Only a writable mounted state counts, so read-only storage returns false.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public static boolean hasPermission(String permission) {
        // Checks against the application context, so it reflects the app-wide grant.
        return ContextCompat.checkSelfPermission(App.sAppContext, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasWriteExternalStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The write permission is not checked from Android Q on
            return true;
        }
        return hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean startTutorial(String tutorialIdentifier, int tutorialSet, Activity parentActivity) {

        // The presence of the key, not its value, marks a tutorial as seen. The key is written
        // before launch, so leaving the tutorial early does not bring it back. Clearing the
        // regular preferences on sign out makes tutorials show again. Returns true only when the
        // tutorial is launched.
        if (!Util.getPrefs().contains(tutorialIdentifier)) {
            Util.getPrefs().edit().putBoolean(tutorialIdentifier, true).apply();
            Intent tutorialIntent = new Intent(parentActivity, TutorialActivity.class);
            tutorialIntent.putExtra(TutorialActivity.TUTORIAL_SET_KEY, tutorialSet);
            parentActivity.startActivity(tutorialIntent);
            return true;
        }
        return false;
    }
}

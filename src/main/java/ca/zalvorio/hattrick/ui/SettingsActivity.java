/*
 * Runs the settings screen inside the navigation drawer. It styles the section labels, binds two
 * switches, a language spinner and two reset actions, and writes each choice straight to shared
 * preferences. setupViews runs once from onCreate, and setupLanguageSpinner has to follow the
 * assignment of mLanguageSpinner, because OnLanguageSelectedListener reads the spinner's selection
 * when it is constructed. Picking a different language stores its locale code, refreshes the API
 * factory and restarts this activity in a cleared task. The reset actions either delete every
 * locally stored content item after a confirmation dialog, or remove the tutorial-seen preference
 * keys.
 */
package ca.zalvorio.hattrick.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.GravityCompat;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.api.HatTrickApiFactory;
import ca.zalvorio.hattrick.data.gen.Content;
import ca.zalvorio.hattrick.library.airship.AirshipHelper;
import ca.zalvorio.hattrick.util.DownloadService;
import ca.zalvorio.hattrick.util.FontCache;
import ca.zalvorio.hattrick.util.Language;
import ca.zalvorio.hattrick.util.OfflineModeNetworkStateReceiver;
import ca.zalvorio.hattrick.util.Util;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.otto.Subscribe;

import java.util.List;

public class SettingsActivity extends DrawerBaseActivity {
    private static final String TAG = SettingsActivity.class.getSimpleName();

    private Spinner mLanguageSpinner;
    private ArrayAdapter<String> mLanguageAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.settings_title);
        // Assigned before setupViews; the inherited mMenuItemId receives this screen's drawer item
        // id.
        mMenuItemId = R.id.nav_settings;
        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume with the account tutorial key and its string array, not only on
        // first creation.
        Util.startTutorial(TutorialActivity.PREFS_TUTORIAL_ACCOUNT, R.array.tutorial_account, this);
    }

    private void setupViews() {
        TextView enablePushTextView = findViewById(R.id.activity_settings_textview_push_title);
        TextView enablePushExplanationTextView = findViewById(R.id.activity_settings_textview_enable_push_subtitle);

        TextView downloadTextView = findViewById(R.id.activity_settings_textview_downloads_title);
        TextView downloadAutoUpdateExplanationTextView = findViewById(R.id.activity_settings_textview_downloads_autoupdate_subtitle);
        TextView downloadCellularExplanationTextView = findViewById(R.id.activity_settings_textview_downloads_cellular_subtitle);

        TextView resetTextView = findViewById(R.id.activity_settings_textview_reset_title);
        TextView resetDownloadsExplanationTextView = findViewById(R.id.activity_settings_textview_reset_downloads_subtitle);
        TextView resetTutorialsExplanationTextView = findViewById(R.id.activity_settings_textview_reset_tutorials_subtitle);

        TextView languageTextView = findViewById(R.id.activity_settings_textview_language_title);

        // The same cached Roboto Medium typeface, loaded from the app's assets path, is applied to
        // every section title and subtitle below.
        Typeface robotoMedium = FontCache.get("fonts/Roboto-Medium.ttf", this);
        enablePushTextView.setTypeface(robotoMedium);
        enablePushExplanationTextView.setTypeface(robotoMedium);

        downloadTextView.setTypeface(robotoMedium);
        downloadAutoUpdateExplanationTextView.setTypeface(robotoMedium);
        downloadCellularExplanationTextView.setTypeface(robotoMedium);

        resetTextView.setTypeface(robotoMedium);
        resetDownloadsExplanationTextView.setTypeface(robotoMedium);
        resetTutorialsExplanationTextView.setTypeface(robotoMedium);

        languageTextView.setTypeface(robotoMedium);

        SwitchCompat enablePushSwitch = findViewById(R.id.activity_settings_switch_enable_push);
        SwitchCompat downloadCellularSwitch = findViewById(R.id.activity_settings_switch_downloads_cellular);

        // A single listener instance serves both switches and tells them apart by view id in
        // onCheckedChanged.
        OnSwitchChangedListener onSwitchChangedListener = new OnSwitchChangedListener();
        enablePushSwitch.setOnCheckedChangeListener(onSwitchChangedListener);
        downloadCellularSwitch.setOnCheckedChangeListener(onSwitchChangedListener);

        // setup switches
        enablePushSwitch.setChecked(AirshipHelper.isPushEnabled());
        downloadCellularSwitch.setChecked(Util.getPrefs().getBoolean(App.PREFS_SETTING_CELLULAR, false));

        mLanguageSpinner = findViewById(R.id.activity_settings_spinner_language);
        setupLanguageSpinner();

        resetDownloadsExplanationTextView.setOnClickListener(new ResetDownloadListener());
        resetTutorialsExplanationTextView.setOnClickListener(new ResetTutorialsListener());
    }

    private void setupLanguageSpinner() {
        // The spinner shows the localized display names from R.array.languages, and the saved
        // setting is matched against those names.
        String[] languages = getResources().getStringArray(R.array.languages);

        mLanguageAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, languages);
        mLanguageSpinner.setAdapter(mLanguageAdapter);

        String currentLanguage = Language.getString(Language.getCurrentLanguage(), getResources());

        // Starts at 0, so if no entry matches the current language the first one is selected; if
        // several match case-insensitively, the last one wins. For example, with {"English",
        // "Français"} and a current name of "français", index becomes 1.
        int index = 0;
        for (int i = 0; i < languages.length; i++) {
            if (currentLanguage.equalsIgnoreCase(languages[i])) {
                index = i;
            }
        }

        mLanguageSpinner.setSelection(index);
        // Attached after setSelection so the listener's mCurrentPosition records the restored
        // index; the spinner's initial onItemSelected callback for that same position then fails
        // the inequality check and changes nothing.
        mLanguageSpinner.setOnItemSelectedListener(new OnLanguageSelectedListener());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button opens the drawer from the start edge instead of navigating up.
        if (item.getItemId() == android.R.id.home) {
            mDrawerLayout.openDrawer(GravityCompat.START);

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Otto delivers network state changes here, and the inherited checkOnlineAccess re-evaluates
     * the screen's online status.
     */
    @Subscribe
    public void onNetworkStateChangeEvent(OfflineModeNetworkStateReceiver.NetworkStateChangeEvent event) {
        checkOnlineAccess();
    }

    private class OnLanguageSelectedListener implements AdapterView.OnItemSelectedListener {
        /**
         * Initialized when the listener is constructed, which happens after setSelection, so it
         * holds the index that reflects the saved language.
         */
        private int mCurrentPosition = mLanguageSpinner.getSelectedItemPosition();

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            // Only a real change of position does anything, which filters out the callback that
            // fires when the listener is first attached.
            if (mCurrentPosition != position) {
                String language = mLanguageAdapter.getItem(position);

                // Maps the display name back to a Language and stores only the ISO language code
                // from its Locale, for example "fr", not the display string.
                Util.getPrefs().edit().putString(App.PREFS_SETTING_LANGUAGE, Language.getLanguage(language, getResources()).getLocale().getLanguage()).apply();

                // Called after the preference write so that the rebuilt API client can pick up the
                // new language.
                HatTrickApiFactory.refreshAPI();

                mCurrentPosition = position;

                Intent intent = new Intent(SettingsActivity.this, SettingsActivity.class);
                // NEW_TASK with CLEAR_TASK discards the whole back stack, so every screen is
                // rebuilt under the new language rather than only this one.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }

    private class OnSwitchChangedListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Both switches share this listener, so the view id decides which setting changes; ids
            // without a case fall through untouched.
            switch (buttonView.getId()) {
                case R.id.activity_settings_switch_downloads_cellular:
                    Util.getPrefs().edit().putBoolean(App.PREFS_SETTING_CELLULAR, isChecked).apply();
                    // The preference is written first; apply() updates the in-memory preferences
                    // at once, so the download service sees the new cellular setting.
                    DownloadService.handleNetworkChange();
                    break;

                case R.id.activity_settings_switch_enable_push:
                    if (isChecked) {
                        AirshipHelper.enablePush();
                    } else {
                        AirshipHelper.disablePush();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    private class ResetDownloadListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
            builder.setTitle(R.string.settings_reset_downloads_confirm_title);
            builder.setMessage(R.string.settings_reset_downloads_confirm_message);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Loads every Content row from the local DAO session and deletes each one's
                    // download by id; with an empty table the loop does nothing.
                    List<Content> contents = App.mLocalDaoSession.getContentDao().loadAll();
                    for (Content content : contents) {
                        DownloadService.delete(content.getId());
                    }
                }
            });

            // Passing a null listener makes "No" simply dismiss the dialog.
            builder.setNegativeButton(R.string.no, null);
            builder.show();
        }
    }

    private class ResetTutorialsListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Removes all five tutorial-seen keys in one editor transaction, so each tutorial's
            // stored state returns to absent.
            Util.getPrefs().edit()
                    .remove(TutorialActivity.PREFS_TUTORIAL_ACCOUNT)
                    .remove(TutorialActivity.PREFS_TUTORIAL_CATEGORIES)
                    .remove(TutorialActivity.PREFS_TUTORIAL_SECTIONS)
                    .remove(TutorialActivity.PREFS_TUTORIAL_NAVIGATING)
                    .remove(TutorialActivity.PREFS_TUTORIAL_ARTICLES)
                    .apply();

            Snackbar.make(v, R.string.tutorial_reset_explanation, Snackbar.LENGTH_LONG).show();
        }
    }
}

/*
 * Maps between a language setting's displayed label, its stored ISO language code and a Locale,
 * supporting only English and French; every other input resolves to English. getCurrentLanguage
 * reads the stored code from preferences and falls back to the device language.
 */
package ca.zalvorio.hattrick.util;

import android.content.res.Resources;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.R;

import java.util.Locale;

public final class Language {
    public static final String FRENCH_LOCALE_KEY = Locale.FRENCH.getLanguage();
    public static final String ENGLISH_LOCALE_KEY = Locale.ENGLISH.getLanguage();
    public static final String DEFAULT_LOCALE_KEY = ENGLISH_LOCALE_KEY;

    private String mLocaleKey;
    private Locale mLocale;

    private Language(String localeKey) {
        this.mLocale = new Locale(localeKey);
        this.mLocaleKey = localeKey;
    }

    public Locale getLocale() {
        return mLocale;
    }

    /**
     * Matches the label against the localized English and French setting strings, ignoring case;
     * an unmatched or null label gives English.
     */
    public static Language getLanguage(String language, Resources resources) {
        String englishStr = resources.getString(R.string.settings_language_english);
        String frenchStr = resources.getString(R.string.settings_language_french);

        if (englishStr.equalsIgnoreCase(language)) {
            return new Language(ENGLISH_LOCALE_KEY);
        } else if (frenchStr.equalsIgnoreCase(language)) {
            return new Language(FRENCH_LOCALE_KEY);
        } else {
            return new Language(DEFAULT_LOCALE_KEY);
        }
    }

    /**
     * The reverse of getLanguage: any key other than French gives the English label.
     */
    public static String getString(Language language, Resources resources) {
        String englishStr = resources.getString(R.string.settings_language_english);
        String frenchStr = resources.getString(R.string.settings_language_french);

        if (language.mLocaleKey.equals(FRENCH_LOCALE_KEY)) {
            return frenchStr;
        } else {
            return englishStr;
        }
    }

    /**
     * Compares against the codes "en" and "fr", not the display labels.
     */
    private static Language getLanguageFromKey(String localeKey) {
        Language retValue;
        if (ENGLISH_LOCALE_KEY.equalsIgnoreCase(localeKey)) {
            retValue = new Language(ENGLISH_LOCALE_KEY);
        } else if (FRENCH_LOCALE_KEY.equalsIgnoreCase(localeKey)) {
            retValue = new Language(FRENCH_LOCALE_KEY);
        } else {
            retValue = new Language(DEFAULT_LOCALE_KEY);
        }

        return retValue;
    }

    public static Language getCurrentLanguage() {
        // With nothing stored, the device language code is used, so a device set to German gets
        // "de", which falls to English.
        String language = Util.getPrefs().getString(App.PREFS_SETTING_LANGUAGE, Locale.getDefault().getLanguage());
        return getLanguageFromKey(language);
    }
}

/*
 * Loads typefaces from the app's assets by path and keeps each one in a static table, so each font
 * file is read only once per process.
 */
package ca.zalvorio.hattrick.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class FontCache {
    private static Hashtable<String, Typeface> sFontCache = new Hashtable<String, Typeface>();

    @Deprecated
    public static Typeface get(String fontName, Context context) {
        return getFont(fontName, context);
    }

    private static Typeface getFont(String fontName, Context context) {
        Typeface tf = sFontCache.get(fontName);
        // A failed load returns null and is not cached, so a later call for the same path tries
        // again.
        if (tf == null) {
            try {
                tf = Typeface.createFromAsset(context.getAssets(), fontName);
            }
            catch (Exception e) {
                return null;
            }
            sFontCache.put(fontName, tf);
        }
        return tf;
    }
}

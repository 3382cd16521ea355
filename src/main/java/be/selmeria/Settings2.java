/*
 * Mirrors app settings between public static fields and the default SharedPreferences. init must
 * run before load or save, because both use the prefs it stores. load copies stored values into
 * the fields once, and save writes them back with apply, which does not wait for the disk write.
 * Each read uses the field's current value as its default, so a missing key keeps the initial
 * value.
 */
package be.selmeria;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;

public final class Settings2
{
    private static SharedPreferences prefs;
    /**
     * Set only after a complete load; a failed load leaves it false, so a later call tries again.
     */
    private static boolean prefsLoaded = false;

    static void init(Context ctx)
    {
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        load();
    }

    public static int version = 0;
    public static boolean customKeyboard = true;
    public static boolean fullscreen = false;
    public static String inputText = "";
    public static int focusIndex = 0;
    public static boolean flagUnset = true;
    public static boolean promoActive = false;
    public static boolean everPromo = false;
    public static boolean lightTheme = false;
    public static int style3d = 0;
    public static int quality3d = 1;
    public static int trigAxis = 1;
    public static boolean positiveRadians = false;
    public static int axisMode = 1;
    public static boolean asymZoom = true;
    public static String sliderState = "";

    public static boolean load()
    {
        if (prefsLoaded)
            return false;

        try
        {
            version = prefs.getInt("version", version);
            customKeyboard = prefs.getBoolean("custom_kb", customKeyboard);
            fullscreen = prefs.getBoolean("fullscreen", fullscreen);
            inputText = prefs.getString("input", inputText);
            focusIndex = prefs.getInt("focus_index", focusIndex);
            style3d = prefs.getInt("3d_style", style3d);
            quality3d = prefs.getInt("3d_quality", quality3d);
            trigAxis = prefs.getInt("trig_axis", trigAxis);
            asymZoom = prefs.getBoolean("asym_zoom", asymZoom);
            positiveRadians = prefs.getBoolean("pos_rad", positiveRadians);

            // These four fields get fixed values instead of being read, and save does not store
            // them; sliderState is neither loaded nor saved here.
            flagUnset = false;
            promoActive = false;
            lightTheme = false;
            axisMode = 0;
            everPromo = prefs.getBoolean("ever_promo", everPromo);

            return prefsLoaded = true;
        }
        catch (Exception e)
        {
            // Any error, including prefs still being null because init has not run, is logged and
            // makes load return false.
            Crashlytics.logException(e);
            return false;
        }
    }

    public static void save()
    {
        try
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("version", version);
            editor.putBoolean("custom_kb", customKeyboard);
            editor.putBoolean("fullscreen", fullscreen);
            editor.putString("input", inputText);
            editor.putInt("focus_index", focusIndex);
            editor.putInt("3d_style", style3d);
            editor.putInt("3d_quality", quality3d);
            editor.putInt("trig_axis", trigAxis);
            editor.putBoolean("asym_zoom", asymZoom);
            editor.putBoolean("pos_rad", positiveRadians);

            editor.putBoolean("ever_promo", everPromo);

            editor.apply();
        }
        catch (Exception e)
        {
            Crashlytics.logException(e);
        }
    }
}

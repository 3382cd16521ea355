/*
 * Loads the preference screen, sets this activity as change listener on every key in KEYS and
 * seeds the three list preferences from Settings2. Each change is written into the matching
 * Settings2 field, saved, and marked RESULT_OK for the caller.
 */
package be.selmeria;

import android.app.Activity;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import be.selmeria.ui.DelegatingPreferenceActivity;

/**
 * The user settings that Settings2 holds. A change goes to Settings2 and is saved at once, with the
 * types Settings2 reads; the main screen applies it when the user comes back.
 */
public class SettingsActivity extends DelegatingPreferenceActivity implements Preference.OnPreferenceChangeListener
{
    private static final String[] KEYS = {"custom_kb", "3d_style", "3d_quality", "trig_axis", "asym_zoom", "pos_rad"};

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        int[] listValues = {Settings2.style3d, Settings2.quality3d, Settings2.trigAxis};
        for (int i = 0; i < KEYS.length; i++)
        {
            // Each key must name a preference in R.xml.settings, since the result is used without
            // a null check.
            Preference preference = findPreference(KEYS[i]);
            preference.setOnPreferenceChangeListener(this);
            // The lists are not persisted by the preference itself, which would store strings.
            if (preference instanceof ListPreference)
                ((ListPreference) preference).setValue(String.valueOf(listValues[i - 1]));
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value)
    {
        switch (preference.getKey())
        {
            case "custom_kb":
                Settings2.customKeyboard = (Boolean) value;
                break;
            case "3d_style":
                // List values arrive as strings and are parsed here; the checkbox keys arrive as
                // Boolean.
                Settings2.style3d = Integer.parseInt((String) value);
                break;
            case "3d_quality":
                Settings2.quality3d = Integer.parseInt((String) value);
                break;
            case "trig_axis":
                Settings2.trigAxis = Integer.parseInt((String) value);
                break;
            case "asym_zoom":
                Settings2.asymZoom = (Boolean) value;
                break;
            case "pos_rad":
                Settings2.positiveRadians = (Boolean) value;
                break;
        }
        // Reached for any key, even one outside the switch; returning true lets the preference
        // keep the new value.
        Settings2.save();
        setResult(Activity.RESULT_OK);
        return true;
    }
}

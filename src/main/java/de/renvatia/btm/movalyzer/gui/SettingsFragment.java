/*
 * Shows the preference screen from the XML resource. Clicking the "consent" entry clears the
 * stored ad consent and shows a confirmation dialog. When the page pauses, the host activity
 * applies the settings if it is Acceloremeter.
 */
package de.renvatia.btm.movalyzer.gui;

import android.app.AlertDialog;
import android.os.Bundle;

import androidx.preference.Preference;

import de.renvatia.btm.movalyzer.R;

public class SettingsFragment extends androidx.preference.PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        String key = preference.getKey();
        // The null check keeps preferences without a key on the superclass path.
        if(key != null && key.equals("consent")) {
            // No ad view is passed, which is fine because only resetConsent is called.
            ConsentHelper helper = new ConsentHelper(getContext(),null);
            helper.resetConsent();
            AlertDialog dialog = new AlertDialog.Builder(getContext())
                    .setCancelable(true)
                    .create();

            dialog.setTitle("Reset successful");
            dialog.setMessage("The privacy consent reset was successful. Please restart the app to reselect your privacy settings.\n\nInfo: This setting only affects users inside the European Economic Area (EEA).");

            dialog.show();
            // Returns false after the reset instead of passing the click to the superclass.
            return false;
        }
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only calls the superclass; the preferences are loaded in onCreatePreferences.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Settings are applied when the page stops, if the host is Acceloremeter; inside
        // PreferencesActivity they are only stored.
        if(getActivity() instanceof Acceloremeter) {
            Acceloremeter acc = (Acceloremeter) getActivity();
            acc.applySettings();
        }
    }
}

package de.renvatia.btm.movalyzer.gui;

import android.app.AlertDialog;
import android.os.Bundle;

import androidx.preference.Preference;

import de.renvatia.btm.movalyzer.R;

public class SettingsFragment extends androidx.preference.g {

    @Override
    public void F1(Bundle savedInstanceState, String rootKey) {
        N1(R.xml.preferences, rootKey);
    }

    @Override
    public boolean h(Preference preference) {
        String key = preference.v();
        // The "consent" preference resets stored consent and tells the user to restart; returning
        // false leaves it unhandled for the base class.
        if(key != null && key.equals("consent")) {
            // No interstitial is passed, which is fine because only resetConsent is called.
            ConsentHelper helper = new ConsentHelper(u(),null);
            helper.resetConsent();
            AlertDialog dialog = new AlertDialog.Builder(u())
                    .setCancelable(true)
                    .create();

            dialog.setTitle("Reset successful");
            dialog.setMessage("The privacy consent reset was successful. Please restart the app to reselect your privacy settings.\n\nInfo: This setting only affects users inside the European Economic Area (EEA).");

            dialog.show();
            return false;
        }
        return super.h(preference);
    }

    @Override
    public void j0(Bundle savedInstanceState) {
        super.j0(savedInstanceState);
    }

    @Override
    public void z0() {
        super.z0();
        // Casts the host activity, so this fragment works only inside Acceloremeter; settings are
        // applied when the page stops.
        Acceloremeter acc = (Acceloremeter) n();
        acc.applySettings();
    }
}

/*
 * Shows a SettingsFragment as the whole content of this activity; a new fragment is added in every
 * onCreate, whether or not savedInstanceState is null.
 */
package de.renvatia.btm.movalyzer.gui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

public class PreferencesActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		// The fragment fills the content view, under the tag "prefs".
		ft.add(android.R.id.content, new SettingsFragment(), "prefs");
		ft.commit();
	}
}

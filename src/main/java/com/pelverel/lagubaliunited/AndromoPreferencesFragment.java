package com.pelverel.lagubaliunited;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Preference fragment that adds no preferences of its own.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

	/**
	 * Final with an empty body, so this fragment never adds preferences.
	 */
	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// Nothing to set up
	}
}

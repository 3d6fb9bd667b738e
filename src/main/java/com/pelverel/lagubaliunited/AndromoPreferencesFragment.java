package com.pelverel.lagubaliunited;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Preference fragment that adds no preferences of its own.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

	/**
	 * Final with an empty body, so this fragment never adds preferences.
	 */
	@Override
	public final void a() {
		// Nothing to set up
	}
}

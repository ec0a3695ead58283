/*
 * Preference screen that accepts only UserPreferencesFragment as the fragment to show.
 */
package org.codechimp.mifistatus;

import android.preference.PreferenceActivity;

/**
 * Settings screen: shows the fragment that MainActivity names in EXTRA_SHOW_FRAGMENT.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Any other name, null included, is refused.
        return UserPreferencesFragment.class.getName().equals(fragmentName);
    }
}

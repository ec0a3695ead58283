/*
 * Converts the chosen entry to an int on write and back to text on read, so the list and code that
 * reads an int share one stored value.
 */
package org.codechimp.mifistatus;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list preference whose value is stored as an int, for settings read with getInt such as
 * PREF_REFRESH.
 */
public class IntListPreference extends ListPreference {

    public IntListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean persistString(String value) {
        // Entry values must be decimal integers; any other value makes parseInt throw.
        return persistInt(Integer.parseInt(value));
    }

    /**
     * Only read once a value is stored; 4 is UpdateService's default.
     */
    @Override
    protected String getPersistedString(String defaultReturnValue) {
        return String.valueOf(getPersistedInt(4));
    }
}

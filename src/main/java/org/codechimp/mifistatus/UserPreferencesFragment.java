/*
 * Settings screen built from an XML resource that keeps each preference's summary showing its
 * current value. onResume registers the change listener and refreshes every summary, recursing
 * into categories. onPause unregisters it, so summaries follow changes only while the screen is
 * visible. List and text preferences show their selected entry or text, multi-select lists show
 * their chosen entries joined by ';', and prefVersion shows the package version name. The EULA
 * entry opens a dialog whose text is read from a raw resource on each click.
 */
package org.codechimp.mifistatus;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class UserPreferencesFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener  {

	private static final String TAG = "Settings";
    /** The filename of the EULA text */
    private static final String ASSET_EULA = "eula.txt";

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preferences must be inflated before findPreference, or the EULA entry is not found.
		addPreferencesFromResource(R.xml.userpreferences);
		
        Preference eulaPref = findPreference("prefEULA");
        if(eulaPref != null) {
                eulaPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                                // The text is reread from the resource on every click. A read
                                // failure shows an empty message rather than an error.
                                new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.eula)
                                // The EULA is in a raw resource
                                .setMessage(getContent(getActivity(), R.raw.eula))
                                .setPositiveButton(android.R.string.ok, null).show();
                                return true;
                        }
                } );
        } else {
                Log.e(TAG, "prefEULA not found");
        }

	}
	
    @Override
    public void onResume() {
        super.onResume();

        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        initSummary();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregister the key change listener
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // findPreference returns null for keys not on this screen; updatePrefsSummary ignores
        // those.
        updatePrefsSummary(sharedPreferences, findPreference(key));
    }
    
    protected void initSummary() {
        // Only the top-level entries are visited here; initPrefsSummary descends into categories.
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); ++i) {
            initPrefsSummary(getPreferenceManager().getSharedPreferences(), getPreferenceScreen().getPreference(i));
        }
    }

    protected void initPrefsSummary(SharedPreferences sharedPreferences, Preference p) {
        if (p instanceof PreferenceCategory) {
            PreferenceCategory pCat = (PreferenceCategory) p;
            for (int i = 0; i < pCat.getPreferenceCount(); ++i) {
                initPrefsSummary(sharedPreferences, pCat.getPreference(i));
            }
        } else {
            updatePrefsSummary(sharedPreferences, p);
        }
    }

    protected void updatePrefsSummary(SharedPreferences sharedPreferences, Preference p) {
        if (p == null) {
            return;
        }
        if (p instanceof ListPreference) {
            ListPreference listPref = (ListPreference) p;
            // getEntry is the display label of the stored value. With no value selected it is
            // null, which clears the summary.
            p.setSummary(listPref.getEntry());
        } else if (p instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) p;
            p.setSummary(editTextPref.getText());
        } else if (!(p instanceof MultiSelectListPreference)) {
            // Of the other preferences, only prefVersion gets a summary here: the package version name.
            if (p.getKey().equals("prefVersion"))
            	p.setSummary(getVersionName(p.getContext()));
        } else if (p instanceof MultiSelectListPreference) {
            // The branch above already takes every preference that is not a
            // MultiSelectListPreference, so only that type reaches this branch.
            MultiSelectListPreference multiSelList = (MultiSelectListPreference) p;
            String summary = "";
            String delim = "";
            CharSequence entry;

            // Labels follow the order the value set yields. Example: values "a" and "b" with
            // entries "Alpha" and "Beta" give "Alpha;Beta". A value with no matching entry is
            // dropped without adding a delimiter.
            for (String value : multiSelList.getValues()) {

                int entryIndex = multiSelList.findIndexOfValue(value);
                entry = (entryIndex >= 0 && multiSelList.getEntries() != null)
                        ? multiSelList.getEntries()[entryIndex]
                        : null;
                if (entry != null) {
                    summary += delim + entry;
                    delim = ";";
                }

            }
            multiSelList.setSummary(summary);
        }
    }
    
    /**
     * Returns the version name of this package as defined in the manifest,
     * or an empty string if the package is not found.
     */
    private String getVersionName(Context context) {
            String versionName = "";
            try {
                    PackageManager pm = context.getPackageManager();
                    PackageInfo packageInfo = pm.getPackageInfo(
                                    context.getPackageName(), 0);
                    versionName = packageInfo.versionName;
            } catch(PackageManager.NameNotFoundException e) {
                    // Should never happen
            }

            return versionName;
    }
    
    /**
     * Every line, including the last, ends with '\n', so "a\r\nb" comes back as "a\nb\n". An
     * IOException yields an empty string, and the reader is closed in all cases.
     */
    private String getContent(Context context, int id) {
        BufferedReader in = null;
        try {
                in = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(id)));
                String line;
                StringBuilder buffer = new StringBuilder();
                while((line = in.readLine()) != null) {
                        buffer.append(line).append('\n');
                }
                return buffer.toString();
        } catch (IOException e) {
                return "";
        } finally {
                closeStream(in);
        }
}

    /**
     * Closes the specified stream.
     * 
     * @param stream The stream to close.
     */
    private void closeStream(Closeable stream) {
            // stream is null when opening the resource failed before the reader was assigned, so
            // null is accepted here.
            if (stream != null) {
                    try {
                            stream.close();
                    } catch (IOException e) {
                            // Ignore
                    }
            }
    }
}

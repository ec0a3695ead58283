/*
 * Follows the settings round trip: the menu opens SettingsActivity with the preferences fragment,
 * which shows the stored values and the EULA; after the address is changed to a second local
 * router, a result back to MainActivity sends the next poll there.
 */
package org.codechimp.mifistatus;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import router.Router;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends RouterFixture {

    @Test
    public void settingsShowTheValuesAndAChangedAddressIsPolledOnReturn() throws Exception {
        MainActivity main = host.start();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(UserPreferencesFragment.class.getName(), intent.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));

        // Built from the menu's intent, so isValidFragment sees the fragment name and the fragment
        // is attached.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        assertEquals(address(), fragment.findPreference("PREF_IP_ADDRESS").getSummary());
        // Host stores no refresh value, so the summary is the entry for the fallback.
        assertEquals("5 minutes", fragment.findPreference("PREF_REFRESH").getSummary());
        assertEquals("1.0", fragment.findPreference("prefVersion").getSummary());

        Preference eula = fragment.findPreference("prefEULA");
        eula.getOnPreferenceClickListener().onPreferenceClick(eula);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Read from the source tree, so the test must run with the module folder as working
        // directory.
        assertEquals(new String(Files.readAllBytes(Paths.get("src/main/res/raw/eula.txt")), UTF_8),
                shadowOf(dialog).getMessage().toString());

        Path other = folder.newFolder("other").toPath();
        // The second router serves only a status page with a different WAN address.
        Files.write(other.resolve("status.xml"), "<response><WanIPAddress>10.9.9.9</WanIPAddress></response>".getBytes(UTF_8));
        HttpServer second = Router.serve(0, other);
        try {
            // The setters below persist the new values as the screen would; "0" is the one-minute
            // entry, stored as an int by IntListPreference.
            String secondAddress = "127.0.0.1:" + second.getAddress().getPort();
            ((EditTextPreference) fragment.findPreference("PREF_IP_ADDRESS")).setText(secondAddress);
            ((ListPreference) fragment.findPreference("PREF_REFRESH")).setValue("0");
            assertEquals(secondAddress, fragment.findPreference("PREF_IP_ADDRESS").getSummary());
            assertEquals("1 minute", fragment.findPreference("PREF_REFRESH").getSummary());

            // Handing MainActivity the settings result makes it poll again, now at the second
            // address.
            shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
            host.run(1100);
            assertEquals("WAN address: 10.9.9.9", text(main.wanIPAddressTextView));
        } finally {
            // Stopped here since the fixture only stops the router field.
            second.stop(0);
        }
    }
}

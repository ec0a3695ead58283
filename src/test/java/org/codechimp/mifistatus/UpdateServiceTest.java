/*
 * Times UpdateService's polls by counting its traffic broadcasts, one per poll, first with the
 * service alone and then with MainActivity in front, and checks that nothing is fetched without
 * Wi-Fi.
 */
package org.codechimp.mifistatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest extends RouterFixture {
    private int polls;

    @Test
    public void pollsEveryRefreshMinutesAndEveryFiveSecondsWhileTheScreenAnswers() {
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                polls++;
            }
        }, new IntentFilter(UpdateService.BROADCAST_TRAFFIC));
        // Stored value 1 gives polls two minutes apart: one within the first second, the next at
        // 121 s.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putInt("PREF_REFRESH", 1).commit();
        // Built directly, not through Host, so it runs without the activity until destroyed.
        ServiceController<UpdateService> alone = Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
        host.run(1000);
        assertEquals(1, polls);
        host.run(2 * 60000 - 100);
        assertEquals(1, polls);
        host.run(100);
        assertEquals(2, polls);
        alone.destroy();

        polls = 0;
        host.start();
        // With the screen showing, the first poll falls between 0.9 and 1 s and the next 5 s
        // later.
        host.run(1000 + 4900);
        assertEquals(1, polls);
        host.run(100);
        assertEquals(2, polls);
        // After pause no poll comes in ten minutes, though the two-minute setting is still stored.
        host.activity.pause();
        host.run(10 * 60000);
        assertEquals(2, polls);
    }

    @Test
    public void withoutWifiNothingIsFetched() {
        MainActivity activity = host.start();
        host.run(1100);
        assertTrue(NetworkReceiver.wifiConnected);
        assertEquals(View.GONE, activity.errorBarView.getVisibility());

        host.wifi(false);
        // The broadcast makes NetworkReceiver read the now empty network state.
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Within one 5-second poll the screen shows the connection error and zero users.
        host.run(5000);
        assertFalse(NetworkReceiver.wifiConnected);
        assertEquals(View.VISIBLE, activity.errorBarView.getVisibility());
        assertEquals(activity.getString(R.string.connection_error), text(activity.textViewErrorMessage));
        assertEquals("Users 0 of 0", text(activity.usersTextView));

        host.wifi(true);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.run(5000);
        assertTrue(NetworkReceiver.wifiConnected);
        assertEquals(View.GONE, activity.errorBarView.getVisibility());
    }
}

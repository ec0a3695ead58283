/*
 * Drives the app under Robolectric as a phone would. The constructor stores the router address in
 * the shared preferences and turns Wi-Fi on; start builds MainActivity, then services() replays
 * the service starts and stops that Robolectric recorded onto one real UpdateService. run and
 * runUntil advance the main looper in short steps and call services() after each, so timers,
 * fetches and service requests interleave.
 */
package org.codechimp.mifistatus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Plays the phone's part for the app under Robolectric: the person's settings and Wi-Fi, MainActivity
 * started as the launcher starts it, and UpdateService run for real while the app asks for it
 * (Robolectric only records startService and stopService).
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> activity;
    ServiceController<UpdateService> service;
    /**
     * Numbers each start command from 1 up, as the system does.
     */
    private int startId;

    /** The person joins the router's Wi-Fi and sets its address. */
    Host(String address) {
        // commit, not apply, so the values are stored before any activity or service reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("PREF_USE_CUSTOM_IP_ADDRESS", true)
                .putString("PREF_IP_ADDRESS", address).commit();
        wifi(true);
    }

    void wifi(boolean on) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no network at all.
        shadowOf(connectivity).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        services();
        return activity.get();
    }

    /** Starts, restarts and stops UpdateService as the app asked since the last call. */
    void services() {
        ShadowApplication shadow = shadowOf(app);
        // Stops are handled before starts, so when both were recorded the service ends up running.
        while (shadow.getNextStoppedService() != null) {
            if (service != null) service.destroy();
            service = null;
        }
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            // A service is built only when none runs; later starts reach the same instance through
            // startCommand.
            if (service == null) service = Robolectric.buildService(UpdateService.class, intent).create();
            service.startCommand(0, ++startId);
        }
    }

    /** Runs the main looper for the given time, in steps, handling service requests between them. */
    void run(long millis) {
        // Steps are 100 ms, so the time rounds up to a whole step: run(1100) is 11 steps, run(50)
        // one.
        for (long step = 0; step < millis; step += 100) {
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(100));
            services();
        }
    }

    /** Runs the main looper in real time until done says so or about 15 s have passed. */
    void runUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        // The deadline passing ends the loop without failing; the caller checks what it sees.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // The real sleep lets work on other threads progress while the looper is advanced by
            // the same 50 ms.
            Thread.sleep(50);
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(50));
            services();
        }
    }

    /** The device-information rows as the list shows them, name=value. */
    static List<String> rows(MainActivity activity) {
        // Needs the adapter set, that is the device information loaded; with none this throws
        // NullPointerException.
        ListAdapter adapter = activity.listViewDeviceInformation.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, activity.listViewDeviceInformation);
            rows.add(((TextView) row.findViewById(R.id.textViewItemName)).getText() + "="
                    + ((TextView) row.findViewById(R.id.textViewItemValue)).getText());
        }
        return rows;
    }
}

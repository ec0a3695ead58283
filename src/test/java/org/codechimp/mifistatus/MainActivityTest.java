/*
 * Checks MainActivity end to end against the local router that RouterFixture serves: what the
 * status, traffic and device-information pages turn into on screen, how errors show and clear, the
 * menu actions and the premium upgrade. Most tests start the activity through Host and advance the
 * looper by 1100 ms, so the first poll and the one-second device-information load have both
 * happened, then read the views; others send status broadcasts directly to check how values map to
 * icons and text.
 */
package org.codechimp.mifistatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.ads.AdView;

import java.util.Arrays;

import org.codechimp.billingutil.IabResult;
import org.codechimp.billingutil.Purchase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import router.Router;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends RouterFixture {

    @Test
    public void statusShowsOnScreen() {
        MainActivity activity = host.start();
        host.run(1100);
        assertEquals("Users 2 of 10", text(activity.usersTextView));
        assertEquals("WAN address: 10.0.0.7", text(activity.wanIPAddressTextView));
        assertEquals("4G", text(activity.networkTypeTextView));
        // SignalIcon 3 and BatteryLevel 3 in RouterFixture's page give these two icons.
        assertEquals(R.drawable.ic_device_signal_cellular_3_bar, resource(activity.signalImageView.getDrawable()));
        assertEquals(R.drawable.ic_device_battery_80, resource(activity.batteryImageView.getBackground()));
    }

    @Test
    public void trafficShowsInGigabytes() throws Exception {
        MainActivity activity = host.start();
        host.run(1100);
        // 0.5 GiB up plus 1 GiB down in the fixture's traffic page make 1.5 GiB.
        assertEquals("Traffic used: 1.5GB", text(activity.bandwidthTextView));

        // Without TotalUpload the page no longer parses; the poll 5 s later shows the XML error
        // and drops the total.
        page("traffic-statistics.xml", "<TotalDownload>1073741824</TotalDownload>");
        host.run(5000);
        assertEquals(activity.getString(R.string.xml_error), text(activity.textViewErrorMessage));
        assertEquals("unknown", text(activity.bandwidthTextView));
    }

    @Test
    public void deviceInformationLoadsOneSecondAfterResumeWithoutUptime() {
        MainActivity activity = host.start();
        // The list stays empty until a point between 900 and 1100 ms after start.
        host.run(900);
        assertNull(activity.listViewDeviceInformation.getAdapter());
        host.run(200);
        // Uptime from the page is left out; the other rows keep the page's order.
        assertEquals(Arrays.asList("DeviceName=Hotspot", "SerialNumber=S1"), Host.rows(activity));
    }

    @Test
    public void unreachableRouterShowsTheErrorUntilRetryGetsAnAnswer() throws Exception {
        // Keeps the port so a new router can take the same address the settings hold.
        int port = router.getAddress().getPort();
        router.stop(0);
        MainActivity activity = host.start();
        host.run(1100);
        assertEquals(View.VISIBLE, activity.errorBarView.getVisibility());
        assertEquals(activity.getString(R.string.connection_error), text(activity.textViewErrorMessage));
        // On a failed fetch the counts fall back to zero and the traffic to unknown.
        assertEquals("Users 0 of 0", text(activity.usersTextView));
        assertEquals("unknown", text(activity.bandwidthTextView));
        // The WAN address can't be tapped while there is no answer.
        assertFalse(activity.wanIPAddressTextView.isClickable());

        router = Router.serve(port, folder.getRoot().toPath());
        // Pressing the clear button retries; 1.1 s later status and device information are back.
        activity.buttonClearError.performClick();
        host.run(1100);
        assertEquals(View.GONE, activity.errorBarView.getVisibility());
        assertEquals("Users 2 of 10", text(activity.usersTextView));
        assertEquals(2, Host.rows(activity).size());
    }

    @Test
    public void unreadableAnswersShowTheXmlError() throws Exception {
        // A non-numeric user count and a cut-off element both count as unreadable answers.
        page("status.xml", "<CurrentWifiUser>two</CurrentWifiUser>");
        page("traffic-statistics.xml", "<TotalUpload>1</TotalUpload><TotalDownload>");
        MainActivity activity = host.start();
        host.run(1100);
        assertEquals(View.VISIBLE, activity.errorBarView.getVisibility());
        assertEquals(activity.getString(R.string.xml_error), text(activity.textViewErrorMessage));
        assertEquals("Users 0 of 0", text(activity.usersTextView));

        page("status.xml", STATUS);
        page("traffic-statistics.xml", TRAFFIC);
        // With good pages back, the next 5-second poll clears the bar.
        host.run(5000);
        assertEquals(View.GONE, activity.errorBarView.getVisibility());
        page("information.xml", "<DeviceName>");
        // Refresh reloads information.xml too, and its broken page brings the XML error back.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        host.run(1100);
        assertEquals(View.VISIBLE, activity.errorBarView.getVisibility());
        assertEquals(activity.getString(R.string.xml_error), text(activity.textViewErrorMessage));
    }

    @Test
    public void tappingTheWanAddressCopiesItAsShown() {
        MainActivity activity = host.start();
        host.run(1100);
        activity.wanIPAddressTextView.performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip holds the whole label text, prefix included, not only the address.
        assertEquals("WAN address: 10.0.0.7", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshReloadsTheDeviceInformation() throws Exception {
        MainActivity activity = host.start();
        host.run(1100);
        page("information.xml", "<DeviceName>Renamed</DeviceName>");
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // Refresh waits about a second before reloading, so the old rows still show at 900 ms.
        host.run(900);
        assertEquals(Arrays.asList("DeviceName=Hotspot", "SerialNumber=S1"), Host.rows(activity));
        host.run(200);
        // Rows come from the page alone: SerialNumber, absent now, is gone.
        assertEquals(Arrays.asList("DeviceName=Renamed"), Host.rows(activity));
    }

    @Test
    public void deviceSettingsOpensTheRouterPageInABrowser() {
        MainActivity activity = host.start();
        shadowOf(activity).clickMenuItem(R.id.menu_devicesettings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The page opened is the router's address from the settings, over plain HTTP.
        assertEquals("http://" + address(), intent.getDataString());
    }

    @Test
    public void unpaidUserSeesUpgradeAndAdUntilPremium() {
        MainActivity activity = host.start();
        MenuItem upgrade = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_purchase);
        AdView ad = activity.findViewById(R.id.ad);
        // The IabHelper on the class path reports nothing bought, so the upgrade item and the ad
        // stay shown.
        assertTrue(upgrade.isVisible());
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals("Ad", ad.getText().toString());

        shadowOf(activity).clickMenuItem(R.id.menu_purchase);
        // idle runs IabHelper's posted answer, a failed purchase, which changes nothing.
        shadowMainLooper().idle();
        assertTrue(upgrade.isVisible());
        assertEquals(View.VISIBLE, ad.getVisibility());

        // Calling the listener with a success for SKU_PREMIUM acts as a bought upgrade.
        activity.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "OK"), new Purchase(MainActivity.SKU_PREMIUM));
        assertFalse(upgrade.isVisible());
        assertEquals(View.GONE, ad.getVisibility());

        Bundle saved = new Bundle();
        host.activity.saveInstanceState(saved);
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).create(saved).start()
                .restoreInstanceState(saved).get();
        assertTrue(restored.isPremium);
        assertTrue(restored.isBillingSupported);
    }

    @Test
    public void statusValuesMapToIconsAndNetworkTypes() {
        MainActivity activity = host.start();
        // Pairs of SignalStrength and the icon expected: 5 shows four bars like 4, and 6 the null
        // icon.
        int[][] signals = {{0, R.drawable.ic_device_signal_cellular_0_bar}, {1, R.drawable.ic_device_signal_cellular_1_bar},
                {2, R.drawable.ic_device_signal_cellular_2_bar}, {3, R.drawable.ic_device_signal_cellular_3_bar},
                {4, R.drawable.ic_device_signal_cellular_4_bar}, {5, R.drawable.ic_device_signal_cellular_4_bar},
                {6, R.drawable.ic_device_signal_cellular_null}};
        for (int[] signal : signals) {
            // Each broadcast carries only the extra under test; the others are absent.
            status(activity, new Intent().putExtra("SignalStrength", signal[0]));
            assertEquals(signal[1], resource(activity.signalImageView.getDrawable()));
        }
        // BatteryLevel 0 to 4 rise from the 20 icon to full; 5 shows the alert icon.
        int[][] levels = {{0, R.drawable.ic_device_battery_20}, {1, R.drawable.ic_device_battery_30},
                {2, R.drawable.ic_device_battery_50}, {3, R.drawable.ic_device_battery_80},
                {4, R.drawable.ic_device_battery_full}, {5, R.drawable.ic_device_battery_alert}};
        for (int[] level : levels) {
            status(activity, new Intent().putExtra("BatteryLevel", level[0]));
            assertEquals(level[1], resource(activity.batteryImageView.getBackground()));
        }
        // BatteryStatus 1 shows the charge animation whatever the level, here 4, which alone shows
        // full.
        status(activity, new Intent().putExtra("BatteryStatus", 1).putExtra("BatteryLevel", 4));
        assertTrue(activity.batteryImageView.getBackground() instanceof AnimationDrawable);
        assertEquals(R.drawable.charge_animation, resource(activity.batteryImageView.getBackground()));

        // CurrentNetworkType codes and the label expected; 2 and 3 both give G, 19 and 101 both
        // 4G.
        String[][] types = {{"3", "G"}, {"4", "3G"}, {"9", "3G"}, {"7", "H"}, {"19", "4G"}, {"101", "4G"}, {"2", "G"}};
        for (String[] type : types) {
            status(activity, new Intent().putExtra("CurrentNetworkType", Integer.parseInt(type[0])));
            assertEquals(type[1], text(activity.networkTypeTextView));
        }
    }

    @Test
    public void anErrorStatusWinsOverTheAction() {
        MainActivity activity = host.start();
        status(activity, new Intent().putExtra("CurrentWiFiUsers", 3).putExtra("TotalWiFiUsers", 5));
        assertEquals("Users 3 of 5", text(activity.usersTextView));
        // An ErrorStatus extra shows its own text in the bar and resets the user counts.
        status(activity, new Intent().putExtra("ErrorStatus", "Router said no"));
        assertEquals(View.VISIBLE, activity.errorBarView.getVisibility());
        assertEquals("Router said no", text(activity.textViewErrorMessage));
        assertEquals("Users 0 of 0", text(activity.usersTextView));
    }

    /** Sends a status broadcast with the given extras, as UpdateService does. */
    private static void status(MainActivity activity, Intent extras) {
        // The idle delivers the broadcast and runs the receiver before the test reads the views.
        activity.sendOrderedBroadcast(extras.setAction(UpdateService.BROADCAST_STATUS), null);
        shadowMainLooper().idle();
    }

    private static int resource(Drawable drawable) {
        // The resource id the drawable was inflated from, to compare with R.drawable values.
        return shadowOf(drawable).getCreatedFromResId();
    }
}

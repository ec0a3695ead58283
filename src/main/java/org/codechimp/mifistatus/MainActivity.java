/*
 * Shows the status of a mobile hotspot device. An UpdateService started in onResume sends status
 * and traffic broadcasts, which receivedBroadcast turns into the signal, battery, network type,
 * user count, WAN address and bandwidth views. A background AsyncTask separately downloads device
 * information XML and parses it into a list. In-app billing setup starts asynchronously in
 * onCreate, and its inventory and purchase listeners set isPremium, which updateUi uses to hide
 * the purchase menu item and the ad banner. Preferences may supply a custom host, used for both
 * the device info URL and the device settings browser link.
 */
package org.codechimp.mifistatus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.codechimp.billingutil.IabHelper;
import org.codechimp.billingutil.IabResult;
import org.codechimp.billingutil.Inventory;
import org.codechimp.billingutil.Purchase;
import org.codechimp.mifistatus.MiFiDeviceInfoXmlParser.DeviceInfoItem;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Main application activity
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Tag used for every log call in this activity, including those made from the inner listeners
     * and the task.
     */
    private static final String TAG = "MainActivity";

    private static final String ASSET_EULA = "eula";

    // Animation for charging battery
    AnimationDrawable batteryAnimation;
    /**
     * True while the charging animation is running, so that repeated charging broadcasts don't
     * restart it. Reset to false by the first non-charging status.
     */
    private boolean batteryCharging;
    /**
     * Last WAN address received in a status broadcast; the text view shows it inside the formatted
     * wan_ip_address string.
     */
    private String wanIPAddress;

    // Main layout widgets
    TextView usersTextView;
    TextView bandwidthTextView;
    TextView wanIPAddressTextView;
    ListView listViewDeviceInformation;
    ImageView batteryImageView;
    ImageView signalImageView;
    TextView networkTypeTextView;
    LinearLayout errorBarView;
    TextView textViewErrorMessage;
    TextView buttonClearError;

    // Custom IP Address
    private boolean useCustomIPAddress;
    /**
     * Read from preferences, with a default host. Used only when useCustomIPAddress is true.
     */
    private String customIPAddress;

    // The update service
    private Intent serviceIntent;

    /**
     * Captured in onCreateOptionsMenu. It stays null until the menu exists, which is why updateUi
     * checks it before touching the purchase item.
     */
    private Menu mnuTopMenuActionBar;

    // Does the user have the premium upgrade?
    boolean isPremium = false;
    /**
     * Set by the billing setup callback. Together with isPremium it decides whether the purchase
     * item is visible. Both flags are saved and restored with the instance state.
     */
    boolean isBillingSupported = false;

    // SKUs for our products: the premium upgrade
    static final String SKU_PREMIUM = "premium";

    /**
     * Bundle keys for the two billing flags in onSaveInstanceState and onRestoreInstanceState.
     */
    public static final String STATE_IS_PREMIUM = "IsPremium";
    public static final String STATE_IS_BILLING_SUPPORTED = "IsBillingSupported";

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    // The helper object
    private IabHelper mHelper;

    /**
     * Its resume, pause and destroy calls follow the activity's own lifecycle callbacks. Every
     * updateUi call dereferences it.
     */
    private AdView adView;

    /*
     * Receive broadcast from update service with updated stats
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The same receiver is registered for both the status and traffic actions, so
            // receivedBroadcast tells them apart by action.
            receivedBroadcast(intent);

            // Receiver must call setResultCode(Activity.RESULT_OK) to tell
            // UpdateService that it was successful and to schedule the next refresh sooner.
            if (UpdateService.BROADCAST_STATUS.equals(intent.getAction()))
                setResultCode(Activity.RESULT_OK);
        }
    };


    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // A failure is only logged. A success with any SKU other than the premium one changes
        // nothing.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                return;
            }

            Log.d(TAG, "Purchase successful.");

            if (purchase.getSku().equals(SKU_PREMIUM)) {
                Log.d(TAG, "Purchase is premium upgrade. Congratulating user.");
                // Shows the thanks dialog, then sets the flag and calls updateUi, which hides the
                // purchase item and the ads.
                alert(getString(R.string.thanks));
                isPremium = true;
                updateUi();
            }
        }
    };

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // On failure isPremium keeps its current value: false by default, or whatever was restored
        // from the saved state.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }
            Log.d(TAG, "Query inventory was successful.");

            // Do we have the premium upgrade?
            isPremium = inventory.hasPurchase(SKU_PREMIUM);

            Log.d(TAG, "User is " + (isPremium ? "PREMIUM" : "NOT PREMIUM"));
            // This may run before the menu exists. In that case only the ads are updated, and
            // onCreateOptionsMenu applies the menu visibility later.
            updateUi();

            Log.d(TAG, "Initial inventory query finished; enabling activity_main UI.");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        /* Setup In-App-Billing */
        // Create the helper, passing it our context and the public key to verify signatures with
        Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");

        // Debug logging is disabled
        mHelper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener  will be called once setup completes.
        Log.d(TAG, "Starting setup.");
        // Setup is asynchronous. When updateUi runs at the end of onCreate, isBillingSupported is
        // still false, so the purchase item starts out hidden until the inventory listener calls
        // updateUi again.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    complain("Problem setting up in-app billing: " + result);
                    // With billing unsupported, updateUi keeps the purchase item hidden. updateUi
                    // is not called from this branch.
                    isBillingSupported = false;
                    return;
                }

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                mHelper.queryInventoryAsync(mGotInventoryListener);
                // The flag is set after the inventory query starts. It takes effect in the UI when
                // the inventory listener calls updateUi.
                isBillingSupported = true;
            }
        });

        // load preferences
        updateFromPreferences();

        // Must be looked up before updateUi at the end of onCreate, because updateUi dereferences
        // adView.
        adView = (AdView) findViewById(R.id.ad);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            // Any failure setting the action bar is ignored
            try {
                setSupportActionBar(toolbar);
            } catch (Throwable throwable) {

            }
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        // Widget references must exist before any broadcast arrives. That holds because the
        // receiver is registered only in onResume, which runs after onCreate.
        setupWidgets();

        // Kept in a field so that onPause stops the same service that onResume started.
        // restartService replaces it.
        serviceIntent = new Intent(MainActivity.this, UpdateService.class);

        // Update the ads visibility etc
        updateUi();
    }

    /**
     * This runs after onCreate, so the updateUi call in onCreate used the default flags. Later
     * updateUi calls, from the billing listeners or onCreateOptionsMenu, see the restored values.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Restore the activity state
            isPremium = savedInstanceState.getBoolean(STATE_IS_PREMIUM);
            isBillingSupported = savedInstanceState.getBoolean(STATE_IS_BILLING_SUPPORTED);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save activity state
        outState.putBoolean(STATE_IS_PREMIUM, isPremium);
        outState.putBoolean(STATE_IS_BILLING_SUPPORTED, isBillingSupported);
    }

    /**
     * Billing problems are only logged; the user sees nothing.
     */
    void complain(String message) {
        Log.e(TAG, "MiFi Status Error: " + message);
    }

    /**
     * A dialog with a single OK button. Its null listener means a tap just dismisses it.
     */
    void alert(String message) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(message);
        alertBuilder.setNeutralButton(android.R.string.ok, null);
        Log.d(TAG, "Showing alert dialog: " + message);
        alertBuilder.create().show();
    }

    /*
     * Get references to widgets defined in XML
     */
    public void setupWidgets() {
        usersTextView = (TextView) findViewById(R.id.textViewUsers);
        bandwidthTextView = (TextView) findViewById(R.id.textViewBandwidth);
        wanIPAddressTextView = (TextView) findViewById(R.id.textViewWANIPAddress);
        listViewDeviceInformation = (ListView) findViewById(R.id.listViewDeviceInformation);
        batteryImageView = (ImageView) findViewById(R.id.imageViewBattery);
        signalImageView = (ImageView) findViewById(R.id.imageViewSignal);
        networkTypeTextView = (TextView) findViewById(R.id.textViewNetworkType);

        errorBarView = (LinearLayout) findViewById(R.id.errorBarView);
        textViewErrorMessage = (TextView) findViewById(R.id.textViewErrorMessage);
        buttonClearError = (TextView) findViewById(R.id.buttonClearError);

        // The bar stays hidden until showErrorBar is called, either from a broadcast error, a
        // missing WiFi connection or a failed download.
        errorBarView.setVisibility(View.GONE);

        // Retry restarts the update service and fetches device info right away, without the
        // one-second delay used in onResume.
        buttonClearError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Retry Clicked");
                restartService();
                populateDeviceInformation();
            }
        });

        // Copies the whole displayed text, which is the formatted wan_ip_address string, not only
        // the bare address.
        wanIPAddressTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("IP Address", wanIPAddressTextView.getText());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(v.getContext(), R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
            }
        });
        // Clickability is later turned off by an error broadcast and back on by a status
        // broadcast.
        wanIPAddressTextView.setClickable(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        // The service is started before the receivers are registered. Device info is fetched after
        // a delay of UpdateService.ONE_SECOND rather than immediately.
        super.onResume();

        // Start update service
        startService(serviceIntent);

        // Register broadcast receiver to get updates
        registerReceiver(broadcastReceiver, new IntentFilter(UpdateService.BROADCAST_STATUS));
        // A second registration of the same receiver with another filter. The single
        // unregisterReceiver call in onPause removes both.
        registerReceiver(broadcastReceiver, new IntentFilter(UpdateService.BROADCAST_TRAFFIC));

        // Delay populating the device information to give the service time to
        // start up
        new Handler().postDelayed(new Runnable() {
            public void run() {
                populateDeviceInformation();
            }
        }, UpdateService.ONE_SECOND);

        // The banner resumes last, after the service and receivers are set up.
        adView.resume();
    }

    @Override
    public void onPause() {
        // The ad is paused before super.onPause. The receiver and service are then stopped, so no
        // broadcast reaches the widgets while the activity is paused.
        adView.pause();
        super.onPause();

        // Stop broadcast receiver
        unregisterReceiver(broadcastReceiver);

        // Stop update service
        stopService(serviceIntent);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        adView.destroy();
        super.onDestroy();

        // Destroy the helper
        Log.d(TAG, "Destroying helper.");
        // Disposes the billing helper once, then drops the reference.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stored so that updateUi can find the purchase item. updateUi runs after the inflate so
        // that findItem succeeds.
        mnuTopMenuActionBar = menu;
        getMenuInflater().inflate(R.menu.activity_main, menu);
        updateUi();
        return true;
    }

    /* Handler for menu item clicks */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_settings:
                // Started for result with MENU_SHOW_PREFERENCES, so onActivityResult reloads the
                // preferences and restarts the service when the user returns.
                Intent intent = new Intent(this, SettingsActivity.class);
                // These extras make the settings screen open UserPreferencesFragment directly,
                // with no header list.
                intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, UserPreferencesFragment.class.getName());
                intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
                startActivityForResult(intent, MENU_SHOW_PREFERENCES);
                return true;
            case R.id.menu_purchase:
                Log.d(TAG, "Upgrade button clicked; launching purchase flow for upgrade.");

                // The result comes back through onActivityResult with RC_REQUEST. It is handed to
                // mHelper, which calls mPurchaseFinishedListener.
                mHelper.launchPurchaseFlow(this, SKU_PREMIUM, RC_REQUEST, mPurchaseFinishedListener);
                return true;
            case R.id.menu_devicesettings:
                String url;
                if (useCustomIPAddress)
                    url = String.format("http://%s", customIPAddress);
                else
                    url = String.format("http://%s", "192.168.1.1");
                Intent myIntent = new Intent(Intent.ACTION_VIEW);
                myIntent.setData(Uri.parse(url));
                startActivity(myIntent);
                return true;
            // Refresh does not restart the service. It only fetches device info again after the
            // same one-second delay used in onResume.
            case R.id.menu_refresh:
                // Give the service time to refresh
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        populateDeviceInformation();
                    }
                }, UpdateService.ONE_SECOND);

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Request code for the settings screen. It is distinct from RC_REQUEST, so the two cases in
     * onActivityResult never collide.
     */
    private static final int MENU_SHOW_PREFERENCES = 1;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only these two request codes get extra handling; any other code just goes through the
        // super call above.
        switch (requestCode) {
            case MENU_SHOW_PREFERENCES:
                // Apply changed preferences
                updateFromPreferences();
                // Stops and starts the update service again after the preferences have been
                // reloaded.
                restartService();
                break;
            case RC_REQUEST:
                // handleActivityResult returns true when the billing helper consumed the result.
                if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                    // We didn't handle it, so return to the default handler
                    super.onActivityResult(requestCode, resultCode, data);
                } else {
                    // No need to do anything else, the util class will handle it
                    Log.d(TAG, "onActivityResult handled by IABUtil.");
                }
                break;
        }
    }

    /**
     * The purchase item is shown only when billing is supported and the user is not premium. The
     * ad view is hidden for premium users. Each call made while not premium builds and loads a new
     * ad request, so every updateUi call from onCreate, the menu setup or the billing listeners
     * triggers a fresh load.
     */
    public void updateUi() {
        if(mnuTopMenuActionBar != null) {
            MenuItem item = mnuTopMenuActionBar.findItem(R.id.menu_purchase);
            if (item != null)
                    item.setVisible(!isPremium && isBillingSupported);
        }
        Log.d( TAG, "Premium: " + isPremium);
        adView.setVisibility(isPremium ? View.GONE : View.VISIBLE);

        if( !isPremium) {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);
        }
    }

    /*
     * Get device information
     */
    private void populateDeviceInformation() {
        // Generate url for device info page
        String url;

        // The URL is built by substituting either the custom host or the default host into the
        // MiFiDeviceInfoXmlParser.URL format.
        if (useCustomIPAddress)
            url = String.format(MiFiDeviceInfoXmlParser.URL, customIPAddress);
        else
            url = String.format(MiFiDeviceInfoXmlParser.URL, "192.168.1.1");

        // Check if the WiFi is connected
        if (NetworkReceiver.wifiConnected) {
            // Reached only when the static NetworkReceiver.wifiConnected flag is true. The
            // download runs in an AsyncTask because network I/O is not allowed on the main thread.
            Log.d(TAG, String.format("Getting status from %s", url));

            // Start task to get device information
            DownloadDeviceInfoTask downloadDeviceInfoTask = new DownloadDeviceInfoTask();
            downloadDeviceInfoTask.execute(url);
        } else {
            Log.w(TAG, String.format("No WiFi detected when populating device info"));
            // Without WiFi no request is made, and the bar shows the same connection_error string
            // that an IOException produces in the task.
            showErrorBar(getString(R.string.connection_error));
        }
    }

    /**
     * Shows the error bar with the given message. Both the broadcast path and the download path
     * use it.
     */
    private void showErrorBar(String txt) {
        textViewErrorMessage.setText(txt);
        errorBarView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the error bar. It is called whenever a successful broadcast or download arrives.
     */
    private void hideErrorBar() {
        errorBarView.setVisibility(View.GONE);
    }

    /**
     * Stops the service and starts it again. The new Intent replaces the field, so a later onPause
     * stops this instance.
     */
    private void restartService() {
        stopService(serviceIntent);
        serviceIntent = new Intent(MainActivity.this, UpdateService.class);
        startService(serviceIntent);
    }

    /*
     * Update application using values from preferences
     */
    private void updateFromPreferences() {
        // Reads the default shared preferences through the application context.
        Context context = getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Custom host use defaults to off, and the host itself defaults to the same fixed address
        // used elsewhere in this class.
        useCustomIPAddress = preferences.getBoolean("PREF_USE_CUSTOM_IP_ADDRESS", false);
        customIPAddress = preferences.getString("PREF_IP_ADDRESS",
                "192.168.1.1");
    }

    /*
     * Process broadcast message from mifi status service
     */
    private void receivedBroadcast(Intent intent) {

        // Any intent carrying an ErrorStatus extra is treated as an error, whatever its action.
        if (!intent.hasExtra("ErrorStatus")) {
            // If we are getting an update clear the error bar
            hideErrorBar();

            // Any action other than BROADCAST_STATUS is treated as a traffic update, since only
            // the two actions are registered.
            if (UpdateService.BROADCAST_STATUS.equals(intent.getAction())) {
                // Wan IP Address
                wanIPAddress = intent.getStringExtra("WanIPAddress");
                // Formats the address into the wan_ip_address string and re-enables copying, which
                // an error broadcast may have disabled.
                wanIPAddressTextView.setText(String.format(getString(R.string.wan_ip_address), wanIPAddress));
                wanIPAddressTextView.setClickable(true);

                // Users
                usersTextView.setText(String.format(getString(R.string.connected_users),
                        intent.getIntExtra("CurrentWiFiUsers", 0),
                        intent.getIntExtra("TotalWiFiUsers", 0)));

                // Signal
                switch (intent.getIntExtra("SignalStrength", 0)) {
                    // Levels 0 to 4 map to the matching bar icons, and level 5 also shows the
                    // 4-bar icon. Negative or larger values show the null-signal icon. A missing
                    // extra reads as 0 bars.
                    case 0:
                        signalImageView.setImageResource(R.drawable.ic_device_signal_cellular_0_bar);
                        break;
                    case 1:
                        signalImageView.setImageResource(R.drawable.ic_device_signal_cellular_1_bar);
                        break;
                    case 2:
                        signalImageView.setImageResource(R.drawable.ic_device_signal_cellular_2_bar);
                        break;
                    case 3:
                        signalImageView.setImageResource(R.drawable.ic_device_signal_cellular_3_bar);
                        break;
                    case 4:
                        signalImageView.setImageResource(R.drawable.ic_device_signal_cellular_4_bar);
                        break;
                    case 5:
                        signalImageView.setImageResource(R.drawable.ic_device_signal_cellular_4_bar);
                        break;
                    default:
                        signalImageView.setImageResource(R.drawable.ic_device_signal_cellular_null);
                        break;
                }

                // Battery (status 1 means charging)
                if (intent.getIntExtra("BatteryStatus", 0) == 1) {
                    // Only the first charging status starts the animation; later ones see
                    // batteryCharging true and skip this.
                    if (!batteryCharging) {
                        Log.d(TAG, "Starting charging animation");
                        // Swaps the background to the animation drawable and takes it back from
                        // the view. setVisible(true, true) and the stop/start pair make it run
                        // from its first frame.
                        batteryImageView.setBackgroundResource(R.drawable.charge_animation);
                        batteryAnimation = (AnimationDrawable) batteryImageView.getBackground();
                        batteryAnimation.setVisible(true, true);
                        batteryAnimation.stop();
                        batteryAnimation.start();
                        batteryCharging = true;
                    }
                } else {
                    // Any status other than 1, including a missing extra, counts as not charging.
                    // The animation is stopped and the background is replaced with a level icon.
                    batteryCharging = false;

                    if (batteryAnimation != null)
                        batteryAnimation.stop();

                    // Levels 0 to 4 map to the 20, 30, 50, 80 and full icons, and any other value
                    // shows the alert icon. A missing extra reads as 0, so the 20 icon appears.
                    switch (intent.getIntExtra("BatteryLevel", 0)) {
                        case 0:
                            batteryImageView.setBackgroundResource(R.drawable.ic_device_battery_20);
                            break;
                        case 1:
                            batteryImageView.setBackgroundResource(R.drawable.ic_device_battery_30);
                            break;
                        case 2:
                            batteryImageView.setBackgroundResource(R.drawable.ic_device_battery_50);
                            break;
                        case 3:
                            batteryImageView.setBackgroundResource(R.drawable.ic_device_battery_80);
                            break;
                        case 4:
                            batteryImageView.setBackgroundResource(R.drawable.ic_device_battery_full);
                            break;
                        default:
                            batteryImageView.setBackgroundResource(R.drawable.ic_device_battery_alert);
                            break;
                    }
                }

                // Network Type
                switch (intent.getIntExtra("CurrentNetworkType", 0)) {
                    // Code 3 shows G, 4 or 9 shows 3G, 7 shows H, and 19 or 101 shows 4G. Any
                    // other code, including a missing extra read as 0, also shows G.
                    case 3:
                        networkTypeTextView.setText("G");
                        break;
                    case 4:
                    case 9:
                        networkTypeTextView.setText("3G");
                        break;
                    case 7:
                        networkTypeTextView.setText("H");
                        break;
                    case 19:
                    case 101:
                        networkTypeTextView.setText("4G");
                        break;
                    default:
                        networkTypeTextView.setText("G");
                        break;
                }

            } else {
                // The TotalTraffic string is inserted as-is into the traffic_bandwidth_used
                // format.
                String totalTraffic = intent.getStringExtra("TotalTraffic");
                bandwidthTextView.setText(String.format(getString(R.string.traffic_bandwidth_used), totalTraffic));
            }
        } else {
            // An error resets users to 0 of 0 and bandwidth to unknown. The signal, battery and
            // network type views keep their last values.
            Log.d(TAG, "Error shown from Broadcast");
            showErrorBar(intent.getStringExtra("ErrorStatus"));
            wanIPAddressTextView.setClickable(false);
            usersTextView.setText(String.format(getString(R.string.connected_users), 0, 0));
            bandwidthTextView.setText(getString(R.string.unknown));
        }
    }

    /*
     * Uses AsyncTask to download and parse the device information away from the main UI thread. The parsed items
     * are shown in the device information list by onPostExecute, or an error bar is shown on failure.
     */
    private class DownloadDeviceInfoTask extends AsyncTask<String, Void, List<DeviceInfoItem>> {
        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask runs onPostExecute after
         * doInBackground returns, so the value set there is visible.
         */
        String errorStatus = null;

        @Override
        protected List<DeviceInfoItem> doInBackground(String... urls) {
            List<DeviceInfoItem> items = null;
            errorStatus = null;

            try {
                // Only the first URL is used; populateDeviceInformation always passes exactly one.
                items = loadDeviceInformationFromNetwork(urls[0]);
            } catch (IOException e) {
                errorStatus = getString(R.string.connection_error);
            } catch (XmlPullParserException e) {
                errorStatus = getString(R.string.xml_error);
            }  catch (NumberFormatException e) {
                // A NumberFormatException is reported with the same xml_error message as malformed
                // XML.
                errorStatus = getString(R.string.xml_error);
            }

            // Null after any caught exception, which onPostExecute treats as failure. Other
            // runtime exceptions are not caught here.
            return items;
        }

        @Override
        protected void onPostExecute(List<DeviceInfoItem> items) {
            if (items != null) {
                hideErrorBar();

                // Create adapter for device information list view
                NameValueItemAdapter newAdapter = new NameValueItemAdapter(MainActivity.this,
                        R.layout.name_value_item, items);
                listViewDeviceInformation.setAdapter(newAdapter);
                newAdapter.notifyDataSetChanged();
            } else {
                Log.d(TAG, "Error shown from DeviceInfo");
                showErrorBar(errorStatus);
            }
        }
    }

    /**
     * Downloads through HTTPUtils, reads the whole body into a String so it can be logged, then
     * parses a byte copy of that text. The stream is closed by both convertStreamToString and the
     * finally block.
     */
    private ArrayList<DeviceInfoItem> loadDeviceInformationFromNetwork(String urlString)
            throws XmlPullParserException, IOException {
        InputStream stream = null;
        // Instantiate the parser
        MiFiDeviceInfoXmlParser miFiDeviceInfoXmlParser = new MiFiDeviceInfoXmlParser();
        ArrayList<DeviceInfoItem> items = null;

        try {
            stream = HTTPUtils.downloadUrl(urlString);
            // Logging consumes the stream, so parse the logged text
            String response = convertStreamToString(stream);
            Log.d(TAG, response);
            // getBytes uses the platform default charset, and so does the reader that built the
            // string.
            items = miFiDeviceInfoXmlParser.parse(new ByteArrayInputStream(response.getBytes()));
        } finally {
            // Close stream
            if (stream != null) {
                stream.close();
            }
        }

        return items;
    }

    /**
     * Line endings are rebuilt as '\n', including after the last line. A read error is thrown, so a
     * partial response is never returned. The input stream is always closed here.
     */
    private String convertStreamToString(java.io.InputStream is) throws java.io.IOException {
        // Decodes with the platform default charset.
        java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            // readLine strips both \n and \r\n, so a body of "a\r\nb" becomes "a\nb\n".
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (java.io.IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                is.close();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Returns the asset's lines, each followed by '\n', as a CharSequence backed by the
     * StringBuilder. On any IOException it returns an empty string. The reader is closed in every
     * case through closeStream.
     */
    private CharSequence readAssetText(Context context, String assetPath) {
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(context.getAssets().open(assetPath)));

            String line;
            StringBuilder buffer = new StringBuilder();
            while ((line = in.readLine()) != null) buffer.append(line).append('\n');

            return buffer;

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
        // Tolerates null, so readAssetText can call it even when opening the asset failed before
        // the reader was assigned.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }
}

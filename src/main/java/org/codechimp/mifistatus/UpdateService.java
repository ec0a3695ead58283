/*
 * Background service that polls the device over HTTP for status and traffic and broadcasts the
 * results. onCreate registers a connectivity receiver, and onStartCommand reloads preferences,
 * updates the Wi-Fi flag and reschedules the sendUpdatesToUI runnable for one second later. Each
 * run builds both URLs, starts one download task for each, and posts itself again. Status results
 * go out as an ordered broadcast whose final receiver reads the result code to switch between the
 * normal interval and a 5-second retry. Traffic results go out as a plain broadcast. The static
 * NetworkReceiver.wifiConnected flag gates every download.
 */
package org.codechimp.mifistatus;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;

public class UpdateService extends Service {

	protected static final int ONE_MINUTE = 60000;
	protected static final int ONE_SECOND = 1000;
	protected static final int IMMEDIATE_REFRESH_INTERVAL = 5000;
	
    public static final String BROADCAST_STATUS = "org.codechimp.mifistatus.displaystatusevent";
    public static final String BROADCAST_TRAFFIC = "org.codechimp.mifistatus.displaytrafficevent";
    
	private static final String TAG = UpdateService.class.getSimpleName();
		
	private int refreshInterval;
	private boolean useCustomIPAddress;
	private String customIPAddress;
	private NetworkReceiver receiver;
	/**
	 * The handler binds to the thread that creates the service, so the runnable and its
	 * rescheduling run there, and the tasks are started from that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Written by the status broadcast's final receiver and read by the runnable to choose its next
	 * delay.
	 */
	private boolean immediateRefresh = false;
	

	@Override
	public void onCreate() {
		super.onCreate();
		
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        receiver = new NetworkReceiver();
        registerReceiver(receiver, filter);
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Load preferences
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// The stored value plus one is used as minutes. The default 4 gives 5, so the runnable
		// waits 5 * 60000 = 300000 ms between polls.
		this.refreshInterval = prefs.getInt("PREF_REFRESH", 4) + 1;
		this.useCustomIPAddress = prefs.getBoolean("PREF_USE_CUSTOM_IP_ADDRESS", false);
		this.customIPAddress = prefs.getString("PREF_IP_ADDRESS", "192.168.1.1");
		
        // Sets the Wi-Fi flag now, so the first poll does not depend on a connectivity broadcast
        // having arrived.
        updateConnectedFlags();
        
		// Removing first keeps repeated start commands from stacking several polling loops on the
		// handler.
		handler.removeCallbacks(sendUpdatesToUI);
		handler.postDelayed(sendUpdatesToUI, ONE_SECOND);

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops future polls. Tasks already started are not cancelled here.
		handler.removeCallbacks(sendUpdatesToUI);
		
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}
	
    /**
     * Update flags indicating whether or not we're on wifi.
     */
    private void updateConnectedFlags() {
        ConnectivityManager connMgr =  (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        if (activeInfo != null && activeInfo.isConnected()) {
            // Only a connected Wi-Fi network counts. Mobile data or no network leaves the flag
            // false, and the tasks then report a connection error without making a request.
            NetworkReceiver.wifiConnected = (activeInfo.getType() == ConnectivityManager.TYPE_WIFI);
        } else {
        	NetworkReceiver.wifiConnected = false;
        }
    }
	/**
	 * Schedule a refresh to update the UI
	 */
	private Runnable sendUpdatesToUI = new Runnable() {
		@Override
		public void run() {
			
			String statusURL;
			if (UpdateService.this.useCustomIPAddress)
				statusURL = String.format(MiFiStatusXmlParser.URL, UpdateService.this.customIPAddress);
			else
				statusURL = String.format(MiFiStatusXmlParser.URL, "192.168.1.1");
			
			String trafficURL;
			if (UpdateService.this.useCustomIPAddress)
				trafficURL = String.format(MiFiTrafficXmlParser.URL, UpdateService.this.customIPAddress);
			else
				trafficURL = String.format(MiFiTrafficXmlParser.URL, "192.168.1.1");

			// Fetch status and traffic in the background

			Log.v(TAG, String.format("Getting status from %s", statusURL));
			Log.v(TAG, String.format("Getting traffic from %s", trafficURL));

			new DownloadStatusTask().execute(statusURL);
			new DownloadTrafficTask().execute(trafficURL);
			
			// While a receiver has asked for a quick retry, the poll repeats every 5 seconds.
			// Otherwise it waits refreshInterval minutes.
			if (immediateRefresh)
				handler.postDelayed(this, IMMEDIATE_REFRESH_INTERVAL);
			else {
				handler.postDelayed(this, UpdateService.this.refreshInterval
						* ONE_MINUTE);
				Log.d(TAG, String.format("Delay set for %d minutes",
						UpdateService.this.refreshInterval));			
			}
			
		}
	};

	/**
	 * Uses AsyncTask subclass to download MiFi status.
	 */
	private class DownloadStatusTask extends AsyncTask<String, Void, MiFiStatusXmlParser.MiFiStatus> {

		/**
		 * Set on the background thread in doInBackground and read in onPostExecute. Each execution
		 * uses a new task instance, so the value never carries over between polls.
		 */
		String errorStatus = null;
		
		@Override
		protected MiFiStatusXmlParser.MiFiStatus doInBackground(String... urls) {
			
			if (NetworkReceiver.wifiConnected) {
				try {
					return loadStatusFromNetwork(urls[0]);
				} catch (IOException e) {
					errorStatus = getString(R.string.connection_error);
					return null;
				} catch (XmlPullParserException e) {
					errorStatus = getString(R.string.xml_error);
					return null;
				} catch (NumberFormatException e) {
					errorStatus = getString(R.string.xml_error);
					return null;
				}
			} else {
				errorStatus = getString(R.string.connection_error);
				return null;
			}
		}

		/**
		 * Broadcasts the fetched status, or the error, as an ordered broadcast.
		 * A non-zero result code schedules an immediate refresh.
		 */
		@Override
		protected void onPostExecute(MiFiStatusXmlParser.MiFiStatus status) {
			
			Intent broadcastIntent = new Intent(BROADCAST_STATUS);
			
			if (status != null) {
				broadcastIntent.putExtra("SignalStrength", status.signalStrength);
				broadcastIntent.putExtra("BatteryStatus", status.batteryStatus);
				broadcastIntent.putExtra("BatteryLevel", status.batteryLevel);
				broadcastIntent.putExtra("WanIPAddress", status.wanIPAddress);
				broadcastIntent.putExtra("CurrentWiFiUsers", status.currentWiFiUsers);
				broadcastIntent.putExtra("TotalWiFiUsers", status.totalWiFiUsers);
				broadcastIntent.putExtra("ConnectionStatus", status.connectionStatus);
				broadcastIntent.putExtra("CurrentNetworkType", status.currentNetworkType);
			} else 			
				broadcastIntent.putExtra("ErrorStatus", errorStatus);
			
			// This receiver runs last, after every ordered receiver, and starts with result code
			// 0. If any receiver sets a non-zero code, the already queued poll is replaced by one
			// 5 seconds away, and immediate mode stays on until a later broadcast ends with code
			// 0.
			sendOrderedBroadcast(broadcastIntent, null, new BroadcastReceiver() {
		        @Override
		        public void onReceive(Context context, Intent intent) {
		           if (getResultCode() != 0) {
		        	   UpdateService.this.immediateRefresh = true;
		               handler.removeCallbacks(sendUpdatesToUI);
		               handler.postDelayed(sendUpdatesToUI, IMMEDIATE_REFRESH_INTERVAL);
		        	   return;
		           }
		           // Clearing the flag affects only the delay chosen after the next run; a poll
		           // already queued keeps its delay.
		           UpdateService.this.immediateRefresh = false;
		        }
		     }, null, 0, null, null);
		}
	}
	
	/**
	 * Uses AsyncTask subclass to download MiFi traffic statistics.
	 */
	private class DownloadTrafficTask extends AsyncTask<String, Void, MiFiTrafficXmlParser.MiFiTraffic> {

		String errorStatus = null;
		
		@Override
		protected MiFiTrafficXmlParser.MiFiTraffic doInBackground(String... urls) {
			
			if (NetworkReceiver.wifiConnected) {
				try {
					return loadTrafficFromNetwork(urls[0]);
				} catch (IOException e) {
					errorStatus = getString(R.string.connection_error);
					return null;
				} catch (XmlPullParserException e) {
					errorStatus = getString(R.string.xml_error);
					return null;
				} catch (NumberFormatException e) {
					errorStatus = getString(R.string.xml_error);
					return null;
				}
			} else {
				errorStatus = getString(R.string.connection_error);
				return null;
			}
		}

		/**
		 * Broadcasts the total traffic, or the error.
		 */
		@Override
		protected void onPostExecute(MiFiTrafficXmlParser.MiFiTraffic traffic) {

			Intent broadcastIntent = new Intent(BROADCAST_TRAFFIC);
			
			if (traffic != null) {
				// Only the combined total, formatted in GB, is sent. The separate upload and
				// download figures are not broadcast.
				broadcastIntent.putExtra("TotalTraffic", traffic.totalTrafficHumanReadable());
			} else 			
				broadcastIntent.putExtra("ErrorStatus", errorStatus);
			
			// Unlike the status broadcast, this one is unordered, so receivers cannot trigger a
			// quick retry from it.
			sendBroadcast(broadcastIntent);

		}
	}

	/**
	 * Downloads and parses the MiFi status from the given URL.
	 */
	private MiFiStatusXmlParser.MiFiStatus loadStatusFromNetwork(String urlString)
			throws IOException, XmlPullParserException {
		// stream stays null if the download throws, so the finally block skips the close. The
		// parser also closes the stream itself.
		InputStream stream = null;
		MiFiStatusXmlParser statusParser = new MiFiStatusXmlParser();
		MiFiStatusXmlParser.MiFiStatus status = null;

		try {
			stream = HTTPUtils.downloadUrl(urlString);
			status = statusParser.parse(stream);
		} finally {
			if (stream != null) {
				stream.close();
			}
		}

		return status;
	}

	/**
	 * Downloads and parses the MiFi traffic statistics from the given URL.
	 */
	private MiFiTrafficXmlParser.MiFiTraffic loadTrafficFromNetwork(String urlString)
			throws IOException, XmlPullParserException {
		InputStream stream = null;
		MiFiTrafficXmlParser trafficParser = new MiFiTrafficXmlParser();
		MiFiTrafficXmlParser.MiFiTraffic traffic = null;

		try {
			stream = HTTPUtils.downloadUrl(urlString);
			traffic = trafficParser.parse(stream);
		} finally {
			if (stream != null) {
				stream.close();
			}
		}

		return traffic;
	}

}

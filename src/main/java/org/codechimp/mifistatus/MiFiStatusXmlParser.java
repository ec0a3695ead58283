/*
 * Turns the device's monitoring-status XML into one immutable MiFiStatus. parse checks for the
 * "response" root, then reads each known child element into a local; unknown elements are skipped.
 * Each number is parsed with Integer.parseInt, so an empty or non-numeric value throws
 * NumberFormatException out of parse. The stream is closed in every case.
 */
package org.codechimp.mifistatus;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MiFiStatusXmlParser extends XmlParserBase<MiFiStatusXmlParser.MiFiStatus>
{
	public static final String URL = "http://%s/api/monitoring/status";
	
	/**
	 * Class to contain status fetched from MiFi
	 */
	public static class MiFiStatus {
		/**
		 * Each field is null when the response lacked its element, so readers must null-check
		 * before unboxing.
		 */
		public final Integer signalStrength;
		public final Integer batteryStatus;
		public final Integer batteryLevel;
		public final String wanIPAddress;
		public final Integer currentWiFiUsers;
		public final Integer totalWiFiUsers;
		public final Integer connectionStatus;
		public final Integer currentNetworkType;
		
		private MiFiStatus(Integer signalStrength,Integer batteryStatus,Integer batteryLevel,
				String wanIP,Integer currentWifiUser,Integer totalWifiUser, 
				Integer connectionStatus,Integer currentNetworkType) {
			this.signalStrength = signalStrength;
			this.batteryStatus = batteryStatus;
			this.batteryLevel = batteryLevel;
			this.wanIPAddress = wanIP;
			this.currentWiFiUsers = currentWifiUser;
			this.totalWiFiUsers = totalWifiUser;
			this.connectionStatus = connectionStatus;
			this.currentNetworkType = currentNetworkType;
		}
		
	}

	private static final String TAG = "MiFiStatusXmlParser";
	
	@Override
	public MiFiStatus parse(InputStream in) throws XmlPullParserException, IOException
	{
		try {

			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			parser.nextTag();

			// Every value starts as null and stays null unless its element appears. If an element
			// repeats, the last occurrence wins.
			Integer signalStrength = null;
			Integer signalIcon = null;
			Integer batteryStatus = null;
			Integer batteryLevel = null;
			String wanIPAddress = null;
			Integer currentWiFiUsers = null;
			Integer totalWiFiUsers = null;
			Integer connectionStatus = null;
			Integer currentNetworkType = null;

			parser.require(XmlPullParser.START_TAG, ns, "response");
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if (name.equals("SignalStrength")) {
					signalStrength = Integer.parseInt(readTag(parser, name));
				} else if (name.equals("SignalIcon")) {
					// SignalIcon is read only to override signalStrength below; MiFiStatus has no
					// field of its own for it.
					signalIcon = Integer.parseInt(readTag(parser, name));
				} else if (name.equals("BatteryStatus")) {
					batteryStatus = Integer.parseInt(readTag(parser, name));
				} else if (name.equals("BatteryLevel")) {
					batteryLevel = Integer.parseInt(readTag(parser, name));
				} else if (name.equals("WanIPAddress")) {
					wanIPAddress = readTag(parser, name);
				} else if (name.equals("CurrentWifiUser")) {
					currentWiFiUsers = Integer.parseInt(readTag(parser, name));
				} else if (name.equals("TotalWifiUser")) {
					totalWiFiUsers = Integer.parseInt(readTag(parser, name));
				} else if (name.equals("ConnectionStatus")) {
					connectionStatus = Integer.parseInt(readTag(parser, name));
				} else if (name.equals("CurrentNetworkType")) {
					currentNetworkType = Integer.parseInt(readTag(parser, name));
				} else {
					// Elements not named above, and anything nested inside them, are consumed here
					// so the loop stays at the children of the root.
					skip(parser);
				}
			}

			// The signal icon value takes precedence over the signal strength
			if (signalIcon != null)
				signalStrength = signalIcon;

			// Example: SignalStrength 80 with SignalIcon 4 gives a status whose signalStrength is
			// 4. With no SignalIcon element, 80 is kept.
			return new MiFiStatus(signalStrength, batteryStatus,
					batteryLevel, wanIPAddress, currentWiFiUsers,
					totalWiFiUsers, connectionStatus, currentNetworkType);
		} finally {
			in.close();
		}
	}
}

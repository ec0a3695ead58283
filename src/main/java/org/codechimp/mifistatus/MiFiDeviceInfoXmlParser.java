/*
 * Parses a device-information XML response into a list of name/value items, one for each direct
 * child of the root "response" element, in document order. parse sets up a pull parser with
 * namespaces off, checks that the root is "response", then walks its children: Uptime is passed to
 * the inherited skip, and every other element becomes an item whose value comes from the inherited
 * readTag. The input stream is closed on every exit, including when parsing throws.
 */
package org.codechimp.mifistatus;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MiFiDeviceInfoXmlParser extends XmlParserBase<ArrayList<MiFiDeviceInfoXmlParser.DeviceInfoItem>>
{
	public static final String URL = "http://%s/api/device/information";
	
	/**
	 * Class to contain information fetched from MiFi
	 */
	public static class DeviceInfoItem {
		public final String infoName;
		public final String infoValue;
		
		private DeviceInfoItem(String infoName,String infoValue) {
			this.infoName = infoName;
			this.infoValue = infoValue;
		}
		
	}

	private static final String TAG = "MiFiDeviceInfoXmlParser";
	
	@Override
	public ArrayList<DeviceInfoItem> parse(InputStream in) throws XmlPullParserException, IOException
	{
		try {

			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			parser.nextTag();

			ArrayList<DeviceInfoItem> infoList = new ArrayList<DeviceInfoItem>();

			parser.require(XmlPullParser.START_TAG, ns, "response");
			// The loop stops at the next END_TAG event, so readTag and skip must leave the parser
			// on each child's end tag for the loop to end at the root's closing tag. A repeated
			// element name yields one item per occurrence.
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				// Every child of the response except Uptime becomes a name/value item
				if (name.equals("Uptime")) {
					skip(parser);
				} else {
					infoList.add(new DeviceInfoItem(name, readTag(parser, name)));
				}
			}
						
			return infoList;
		} finally {
			in.close();
		}
	}
}

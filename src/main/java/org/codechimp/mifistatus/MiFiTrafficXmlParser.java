/*
 * Parses the device's traffic-statistics XML into upload and download byte totals and formats them
 * for display. parse reads only TotalUpload and TotalDownload under the "response" root, skips
 * every other element, and rejects a response that lacks either total. MiFiTraffic then derives
 * text: per-direction sizes with decimal units, and a combined total in binary gigabytes cut to
 * two decimals. The input stream is always closed.
 */
package org.codechimp.mifistatus;

import android.annotation.SuppressLint;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MiFiTrafficXmlParser extends XmlParserBase<MiFiTrafficXmlParser.MiFiTraffic>
{
	public static final String URL = "http://%s/api/monitoring/traffic-statistics";
	
	/**
	 * Class to contain traffic statistics fetched from MiFi
	 */
	public static class MiFiTraffic {
		public final Double totalUpload;
		public final Double totalDownload;
		
		/**
		 * Uses decimal units (powers of 1000), unlike totalTrafficHumanReadable, which divides by
		 * powers of 1024.
		 */
		public String totalUploadHumanReadable() {
			return humanReadableByteCount(totalUpload,true);
		}

		public String totalDownloadHumanReadable() {
			return humanReadableByteCount(totalDownload,true);		
		}


		public double totalTraffic() {
			// Safe to unbox here because parse never builds a MiFiTraffic with a null total.
			return this.totalDownload + this.totalUpload;
		}

		
		public String totalTrafficHumanReadable() {
			// 1024*1024*1024 is 1073741824, which still fits in an int. Example: 1610612736 total
			// bytes gives 1.5, so the result is "1.5GB".
			double traffic = (this.totalDownload + this.totalUpload) / (1024 * 1024 * 1024);
			return roundDown(traffic) + "GB";
		}
		
		
		private MiFiTraffic(Double totalUpload,Double totalDownload) {
			this.totalUpload = totalUpload;
			this.totalDownload = totalDownload;
		}

	    @SuppressLint("DefaultLocale")
		private static String humanReadableByteCount(Double bytes, boolean si) {
	        int unit = si ? 1000 : 1024;
	        // Values under one unit are printed as the raw double, e.g. 512.0 gives "512.0 B".
	        if (bytes < unit) {
	        	return bytes + " B";
	        }

	        // exp is the largest power of the unit not above bytes. Example: 1500000 with si gives
	        // log base 1000 of about 2.06, so exp is 2, the prefix is 'M', and the result is "1.5
	        // MB". Formatting uses the default locale, so the decimal separator can vary.
	        int exp = (int) (Math.log(bytes) / Math.log(unit));
	        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
	        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	    }


	    public static double roundDown(double val) {
	    	// The cast truncates toward zero, so 1.239 becomes 1.23 and never rounds up.
	    	long temp = (long) (val * 100.0);
	    	return temp / 100.0;
	    }

	}

	private static final String TAG = "MiFiTrafficXmlParser";
	
	@Override
	public MiFiTraffic parse(InputStream in) throws XmlPullParserException, IOException
	{
		try {

			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			parser.nextTag();

			Double totalUpload = null;
			Double totalDownload = null;
			
			parser.require(XmlPullParser.START_TAG, ns, "response");
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if (name.equals("TotalUpload")) {
					// Double.valueOf throws NumberFormatException on empty or non-numeric text,
					// and that exception leaves parse.
					totalUpload = Double.valueOf(readTag(parser, name));
				} else if (name.equals("TotalDownload")) { 
					totalDownload = Double.valueOf(readTag(parser, name));
				} else {
					skip(parser);
				}
			}

			// Both totals are unboxed when the traffic is shown, so a response without one is unusable
			if (totalUpload == null || totalDownload == null)
				throw new XmlPullParserException("TotalUpload or TotalDownload missing");

			return new MiFiTraffic(totalUpload, totalDownload);
		} finally {
			in.close();
		}
	}
}

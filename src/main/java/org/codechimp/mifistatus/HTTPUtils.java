/*
 * Opens a GET to one router address and returns the response body, which the caller must read and
 * close.
 */
package org.codechimp.mifistatus;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP helpers for talking to the router.
 */
public class HTTPUtils {

	/**
	 * Fetches the given address with a GET and returns the body's stream. Throws IOException when
	 * the router can't be reached or answers with an error.
	 */
	public static InputStream downloadUrl(String urlString) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(urlString).openConnection();
		// Past 15 s connecting or 10 s waiting on a read, a SocketTimeoutException ends the call.
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(10000);
		conn.setRequestMethod("GET");
		conn.setDoInput(true);
		conn.connect();
		return conn.getInputStream();
	}
}

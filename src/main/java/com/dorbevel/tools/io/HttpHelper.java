/*
 * Fetches a URL's response body as a string. Connect and read timeouts are set only when positive,
 * so zero keeps the connection's default, and the connection is disconnected afterwards even on
 * failure.
 */
package com.dorbevel.tools.io;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHelper {
	public static String getPage(String url) throws IOException {
		return getPage(url, 0, 0);
	}

	public static String getPage(String url, int connectTimeoutMS, int readTimeoutMS) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		if (connectTimeoutMS > 0)
			con.setConnectTimeout(connectTimeoutMS);
		if (readTimeoutMS > 0)
			con.setReadTimeout(readTimeoutMS);

		try {
			return StreamHelper.readStream(con.getInputStream());
		} finally {
			con.disconnect();
		}
	}
}

/*
 * Posts a JSON body to the server named in a string resource and reads the whole answer as text in
 * one blocking call. Android forbids network access on the main thread, so this must be called
 * from another thread.
 */
package com.ralmezo.network;

import android.content.Context;

import com.mivovel.vw_pl.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Talks to the activation server, whose address is the string resource activation_server.
 */
public class MobileService {
	/**
	 * POSTs the JSON and returns the answer's body. Throws when the server can't be reached.
	 */
	public static String getServerResponse(Context context, String json) throws Exception {
		URL url = new URL(context.getString(R.string.activation_server));
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			// Up to 5 s to connect and 10 s between reads; exceeding either limit throws to the
			// caller.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(json.getBytes("UTF-8"));
			out.close();
			// An HTTP error status makes getInputStream throw, so only the body of a successful
			// answer is returned.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} finally {
			// Runs on every path, exceptions included.
			conn.disconnect();
		}
	}
}

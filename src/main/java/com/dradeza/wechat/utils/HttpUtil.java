/*
 * Sends a JSON body by POST to the configured qr.url and returns the reply as text. Timeouts and
 * the charset come from CommonProperties.
 */
package com.dradeza.wechat.utils;

import com.dradeza.wechat.common.CommonProperties;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {

	/**
	 * POSTs the JSON body to the gateway's qr.url and returns the answer's body.
	 */
	public String httpPost(String json, CommonProperties prop) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(prop.getQRURL()).openConnection();
		try {
			conn.setConnectTimeout(prop.getConnectionTimeout());
			conn.setReadTimeout(prop.getReadTimeout());
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// The header names the same charset that encodes the body below, so the gateway
			// decodes the bytes as they were written.
			conn.setRequestProperty("Content-Type", "application/json; charset=" + prop.getCharset());
			OutputStream out = conn.getOutputStream();
			out.write(json.getBytes(prop.getCharset()));
			out.close();

			// HttpURLConnection throws an IOException here for an error status such as 404 or 500,
			// so the caller gets an exception instead of an error body.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Reads in 4096-byte chunks until read returns -1 at the end of the stream.
			for (int n; (n = in.read(buf)) != -1;) {
				body.write(buf, 0, n);
			}
			in.close();
			return body.toString(prop.getCharset());
		} finally {
			// Runs on success and on failure.
			conn.disconnect();
		}
	}
}

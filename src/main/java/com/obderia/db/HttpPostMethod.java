/*
 * Wraps HttpURLConnection for plain requests: sendPost url-encodes a map into a form body and
 * posts it, while readBody and readBytes drain a response stream fully. HttpFormUtil reuses
 * readBody.
 */
package com.obderia.db;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 表单方式 POST 请求 (application/x-www-form-urlencoded, UTF-8)
 */
public class HttpPostMethod {

	/**
	 * Posts params as a url-encoded form and returns the response body; "" when the request
	 * fails. Blocks, so callers run it on a worker thread. A null value is sent as "".
	 */
	public static String sendPost(String url, HashMap<String, String> params, Context context) {
		HttpURLConnection conn = null;
		try {
			StringBuilder body = new StringBuilder();
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					if (body.length() > 0) {
						body.append('&');
					}
					String value = entry.getValue() == null ? "" : entry.getValue();
					// Keys and values are encoded separately, so a value's own '&' or '=' cannot
					// split pairs; for example, {"a": "x y&z"} gives a=x+y%26z. Pair order follows
					// HashMap iteration.
					body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(value, "UTF-8"));
				}
			}
			byte[] data = body.toString().getBytes("UTF-8");

			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			conn.setFixedLengthStreamingMode(data.length);
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.close();

			// A status of 400 or above makes getInputStream throw, which lands in the catch and
			// yields "".
			return readBody(conn.getInputStream());
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 读取返回内容 (UTF-8)
	 */
	static String readBody(InputStream in) throws java.io.IOException {
		return new String(readBytes(in), "UTF-8");
	}

	/**
	 * 读出流的全部字节并关闭它
	 */
	public static byte[] readBytes(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Copies in chunks of up to 4096 bytes until read returns -1, so the whole response is
		// held in memory.
		byte[] buf = new byte[4096];
		int len;
		while ((len = in.read(buf)) != -1) {
			bos.write(buf, 0, len);
		}
		in.close();
		return bos.toByteArray();
	}
}

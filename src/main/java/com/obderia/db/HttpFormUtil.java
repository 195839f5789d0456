/*
 * Sends a multipart/form-data POST. Text parameters become plain parts, and each FormFile becomes
 * a file part with its own field name, file name and content type. The whole body is built in
 * memory before it is sent. Unlike HttpPostMethod.sendPost, failures reach the caller as
 * IOException, and the response is read with HttpPostMethod.readBody.
 */
package com.obderia.db;

import com.obderia.method.FormFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 上传文件 (multipart/form-data): 文本参数 + 文件
 */
public class HttpFormUtil {

	private static final String LINE_END = "\r\n";

	/**
	 * Sends params as text parts and each file as a file part (its form name, file name and
	 * content type), and returns the response body.
	 */
	public static String post(String url, HashMap<String, String> params, FormFile[] files)
			throws IOException {
		// Every part opens with "--" plus this boundary, and the body ends with "--" + boundary +
		// "--". The same string must appear in the Content-Type header.
		String boundary = "----FormBoundary" + System.currentTimeMillis();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(60000);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "multipart/form-data; charset=UTF-8; boundary=" + boundary);

			// 先组装请求体, 以固定长度发送
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// 文本参数
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					String value = entry.getValue() == null ? "" : entry.getValue();
					StringBuilder sb = new StringBuilder();
					sb.append("--").append(boundary).append(LINE_END);
					sb.append("Content-Disposition: form-data; name=\"").append(entry.getKey())
							.append("\"").append(LINE_END);
					sb.append(LINE_END);
					sb.append(value).append(LINE_END);
					out.write(sb.toString().getBytes("UTF-8"));
				}
			}
			// 文件
			if (files != null) {
				for (FormFile file : files) {
					if (file == null) {
						continue;
					}
					StringBuilder sb = new StringBuilder();
					sb.append("--").append(boundary).append(LINE_END);
					sb.append("Content-Disposition: form-data; name=\"").append(file.getFormname())
							.append("\"; filename=\"").append(file.getFilname()).append("\"")
							.append(LINE_END);
					sb.append("Content-Type: ").append(file.getContentType()).append(LINE_END);
					sb.append(LINE_END);
					out.write(sb.toString().getBytes("UTF-8"));
					// The raw bytes follow the blank line with no encoding; the CRLF after them
					// belongs to the part framing, not to the data.
					out.write(file.getData());
					out.write(LINE_END.getBytes("UTF-8"));
				}
			}
			out.write(("--" + boundary + "--" + LINE_END).getBytes("UTF-8"));
			byte[] body = out.toByteArray();
			// The exact length is known because the body is already complete. Fixed-length mode
			// sends it with a Content-Length instead of in chunks.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.close();

			return HttpPostMethod.readBody(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}
}

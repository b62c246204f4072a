/*
 * Builds a single-part multipart body by hand over HttpURLConnection. The body holds an opening
 * boundary, part headers naming the field file and the file's own name, the raw file bytes, and
 * then the closing boundary. The response body is read and decoded as UTF-8 only for HTTP 200. Any
 * other status, or any exception, returns null.
 */
package com.app.dajiayiguan;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** 同步上传一个文件（multipart/form-data），返回服务器的应答正文，失败返回null；不要在UI线程调用 */
public class PBUploadUtil {

	/**
	 * Separates the part in the body; the same string is declared in the Content-Type header so
	 * the server can find it.
	 */
	private static final String BOUNDARY = "----PBUploadBoundary7d4a6d158c9";

	public static String uploadFile(File file, String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);

			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.write(("--" + BOUNDARY + "\r\n"
					+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
					+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
			in.close();
			// The leading CRLF ends the file bytes, and the two trailing dashes mark this boundary
			// as the last one.
			out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			out.flush();
			out.close();

			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Reuses the upload buffer; count is overwritten by each read.
			while ((count = is.read(buffer)) > 0) {
				bos.write(buffer, 0, count);
			}
			is.close();
			conn.disconnect();
			return bos.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}

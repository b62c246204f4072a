/*
 * Writes and reads whole files as UTF-8 text. I/O errors are printed and swallowed:
 * writeTextToFile reports nothing, and readTextFromFile returns null for both a missing file and a
 * failed read.
 */
package com.app.dajiayiguan;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/** 文本文件读写（UTF-8） */
public class PBFileUtil {

	public static void writeTextToFile(String path, String text) {
		try {
			FileOutputStream fos = new FileOutputStream(path);
			fos.write(text.getBytes("UTF-8"));
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 文件不存在或读取失败时返回null */
	public static String readTextFromFile(String path) {
		if (!new File(path).exists()) {
			return null;
		}
		try {
			InputStream is = new FileInputStream(path);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			// All bytes are buffered before decoding, so a multi-byte character split across two
			// reads still decodes correctly. read returns -1 at end of file, which ends the loop.
			while ((count = is.read(buffer)) > 0) {
				bos.write(buffer, 0, count);
			}
			is.close();
			return bos.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}

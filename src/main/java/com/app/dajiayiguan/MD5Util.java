/*
 * Returns the MD5 string of a value as computed by ActivityToolkit's inner MD5 class, or null if
 * that call throws.
 */
package com.app.dajiayiguan;

/** 缓存文件名：与LeftMainFragment相同，由ActivityToolkit.MD5计算 */
public class MD5Util {

	public static String getMD5String(String val) {
		try {
			return ActivityToolkit.getInstance().new MD5().getMD5(val);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}

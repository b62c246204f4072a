/*
 * Converts between text containing supplementary-plane characters and an ASCII form in which each
 * such code point is written as [e]hex[/e]. BMP characters pass through unchanged, and null input
 * returns null.
 */
package com.app.dajiayiguan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 表情与文本互转：发送前把表情（辅助平面字符）写成[e]十六进制码[/e]，显示前还原 */
public class Utils {

	private static final Pattern EMOJI_STR = Pattern.compile("\\[e\\]([0-9a-f]{4,6})\\[/e\\]");

	public static String replaceEmojiToStr(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); ) {
			int cp = text.codePointAt(i);
			// Example: U+1F600 becomes [e]1f600[/e]. toHexString writes lower-case digits, which
			// matches the [0-9a-f] class in EMOJI_STR.
			if (Character.isSupplementaryCodePoint(cp)) {
				sb.append("[e]").append(Integer.toHexString(cp)).append("[/e]");
			} else {
				sb.appendCodePoint(cp);
			}
			i += Character.charCount(cp);
		}
		return sb.toString();
	}

	public static String replaceEmojiStrToEmoji(String text) {
		if (text == null) {
			return null;
		}
		Matcher m = EMOJI_STR.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			// Group 1 allows up to six hex digits. Character.toChars throws
			// IllegalArgumentException for values above 0x10FFFF, and that exception leaves this
			// method.
			m.appendReplacement(sb, new String(Character.toChars(Integer.parseInt(m.group(1), 16))));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}

package com.Dallavan.Utils;

/**
 * The ip file's line format: each character of the text as its code in binary digits, the codes
 * separated by spaces (e.g. "ab" is "1100001 1100010").
 */
public class StrBinaryTurn {

	public static String StrToBinstr(String str) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(Integer.toBinaryString(str.charAt(i)));
		}
		return sb.toString();
	}

	/**
	 * Decodes the codes separated by any white space, so several lines decode as one text.
	 */
	public static String BinstrToStr(String binStr) {
		StringBuilder sb = new StringBuilder();
		for (String code : binStr.trim().split("\\s+")) {
			if (code.length() > 0) {
				sb.append((char) Integer.parseInt(code, 2));
			}
		}
		return sb.toString();
	}
}

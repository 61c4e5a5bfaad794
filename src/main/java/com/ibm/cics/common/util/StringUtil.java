package com.ibm.cics.common.util;

import java.util.Objects;

/**
 * String and character array helpers.
 */
public class StringUtil {

	private StringUtil() {
	}

	/**
	 * @param string the string to check
	 * @return true if the string is not null and holds more than white space
	 */
	public static boolean hasContent(String string) {
		return string != null && !string.trim().isEmpty();
	}

	/**
	 * @param chars the characters
	 * @return a String of the characters, or null for null
	 */
	public static String charArrayToString(char[] chars) {
		return chars == null ? null : new String(chars);
	}

	/**
	 * @param a an object or null
	 * @param b an object or null
	 * @return true if both are null or a equals b
	 */
	public static boolean safeEquals(Object a, Object b) {
		return Objects.equals(a, b);
	}

	/**
	 * @param chars the characters
	 * @return true if chars is null or has no characters
	 */
	public static boolean isEmpty(char[] chars) {
		return chars == null || chars.length == 0;
	}
}

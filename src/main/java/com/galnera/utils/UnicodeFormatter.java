package com.galnera.utils;

/**
 * Hex text for raw bytes, used when tracing what goes to a printer.
 */
public class UnicodeFormatter {

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * Two lower-case hex digits of the byte, e.g. (byte) 0xAF gives "af".
	 */
	public static String byteToHex(byte b) {
		return new String(new char[] { HEX_DIGITS[(b >> 4) & 0x0f], HEX_DIGITS[b & 0x0f] });
	}
}

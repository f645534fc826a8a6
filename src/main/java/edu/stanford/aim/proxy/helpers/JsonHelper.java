package edu.stanford.aim.proxy.helpers;

/**
 * Helpers for writing JSON text.
 */
public class JsonHelper {

	/**
	 * Returns the text as the inside of a JSON string: backslash, quote and control
	 * characters escaped. Null gives an empty string.
	 * @param value text to be escaped.
	 * @return escaped text.
	 */
	public static String escape(String value) {
		if (value == null) {
			return new String();
		}
		StringBuffer working = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '"' || c == '\\') {
				working.append('\\').append(c);
			} else if (c == '\n') {
				working.append("\\n");
			} else if (c == '\r') {
				working.append("\\r");
			} else if (c == '\t') {
				working.append("\\t");
			} else if (c < 0x20) {
				working.append(String.format("\\u%04x", (int) c));
			} else {
				working.append(c);
			}
		}
		return new String(working);
	}
}

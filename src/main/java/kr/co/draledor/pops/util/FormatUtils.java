/*
 * Text helpers for search and list binding: a word-prefix search and a copy into a reused
 * CharArrayBuffer.
 */
package kr.co.draledor.pops.util;

import android.database.CharArrayBuffer;

public class FormatUtils {

	/**
	 * Returns the index of the first word in text that starts with prefix, ignoring case, or -1.
	 * A word starts at the beginning of text or after a character that is not a letter or digit.
	 */
	public static int indexOfWordPrefix(CharSequence text, char[] prefix) {
		if (text == null || prefix == null || prefix.length == 0) {
			return -1;
		}
		int textLength = text.length();
		int i = 0;
		while (i < textLength) {
			while (i < textLength && !Character.isLetterOrDigit(text.charAt(i))) {
				i++;
			}
			// Later words start even further on, so too few characters left ends the search; with
			// text "hello world" and prefix "wo" it returns 6.
			if (i + prefix.length > textLength) {
				return -1;
			}
			int j = 0;
			while (j < prefix.length
					&& Character.toUpperCase(text.charAt(i + j)) == Character.toUpperCase(prefix[j])) {
				j++;
			}
			if (j == prefix.length) {
				return i;
			}
			while (i < textLength && Character.isLetterOrDigit(text.charAt(i))) {
				i++;
			}
		}
		return -1;
	}

	/** Copies text into buffer.data, growing it when too small, and sets sizeCopied. */
	public static void copyToCharArrayBuffer(String text, CharArrayBuffer buffer) {
		if (text == null) {
			// Null text leaves data as it is and marks the buffer empty.
			buffer.sizeCopied = 0;
			return;
		}
		if (buffer.data == null || buffer.data.length < text.length()) {
			// A fresh array replaces one that is too small; otherwise chars past sizeCopied keep
			// their old content.
			buffer.data = text.toCharArray();
		} else {
			text.getChars(0, text.length(), buffer.data, 0);
		}
		buffer.sizeCopied = text.length();
	}
}

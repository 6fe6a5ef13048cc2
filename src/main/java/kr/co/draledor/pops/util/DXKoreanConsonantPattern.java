/*
 * Scans each start position and compares character by character through matches, returning the
 * first hit or -1; a null or empty search text also gives -1.
 */
package kr.co.draledor.pops.util;

import android.database.CharArrayBuffer;

/**
 * Finds a search text anywhere in a buffer, where a Korean consonant (U+3131-314E) in the search
 * text also matches a syllable that starts with it.
 */
public class DXKoreanConsonantPattern {
	/** The initial consonants of Hangul syllables in their U+AC00 order. */
	private static final String INITIAL_CONSONANTS = "\u3131\u3132\u3134\u3137\u3138\u3139\u3141\u3142\u3143\u3145\u3146\u3147\u3148\u3149\u314A\u314B\u314C\u314D\u314E";

	public static int indexOfWord(CharArrayBuffer buffer, char[] prefix) {
		if (prefix == null || prefix.length == 0) {
			return -1;
		}
		for (int start = 0; start + prefix.length <= buffer.sizeCopied; start++) {
			int j = 0;
			while (j < prefix.length && matches(buffer.data[start + j], prefix[j])) {
				j++;
			}
			if (j == prefix.length) {
				return start;
			}
		}
		return -1;
	}

	private static boolean matches(char c, char p) {
		int initial = INITIAL_CONSONANTS.indexOf(p);
		if (initial >= 0 && c >= 0xAC00 && c <= 0xD7A3) {
			// Each initial spans 21 × 28 = 588 syllables, so '나' (0xB098, offset 1176) gives 2,
			// the index of ㄴ.
			return (c - 0xAC00) / 588 == initial;
		}
		// Otherwise case is ignored, and a consonant compared with a non-syllable matches only
		// itself.
		return Character.toUpperCase(c) == Character.toUpperCase(p);
	}
}

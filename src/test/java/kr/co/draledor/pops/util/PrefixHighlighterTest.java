/*
 * Runs PrefixHighlighter over short Latin and Hangul texts. Each result is reduced to its first
 * span's start and end, or to "none" when no Spanned comes back.
 */
package kr.co.draledor.pops.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.text.Spanned;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrefixHighlighterTest {
    private final PrefixHighlighter highlighter = new PrefixHighlighter(0xFF33B5E5);

    private String highlight(String text, String search) {
        CharSequence result = highlighter.apply(text, search.toCharArray());
        if (!(result instanceof Spanned)) {
            return "none";
        }
        Spanned spanned = (Spanned) result;
        Object span = spanned.getSpans(0, result.length(), Object.class)[0];
        return spanned.getSpanStart(span) + "," + spanned.getSpanEnd(span);
    }

    @Test
    public void noMatchReturnsTextWithoutSpan() {
        assertFalse(highlighter.apply("Good", "x".toCharArray()) instanceof Spanned);
        // A search longer than the text cannot match.
        assertEquals("none", highlight("Go", "Good"));
        // ㄴ is the final consonant of 간, not its initial.
        assertEquals("none", highlight("간", "ㄴ"));
        // ㄲ is an initial of its own, distinct from the ㄱ of 가.
        assertEquals("none", highlight("가", "ㄲ"));
    }

    @Test
    public void matchPrefersWordStartThenAnyPlace() {
        // "lo" is inside "Also", but "love" starts with it.
        assertEquals("5,7", highlight("Also love", "lo"));
        // Case is ignored: TURN marks turn.
        assertEquals("2,6", highlight("U-turn", "TURN"));
        assertEquals("1,3", highlight("abc", "bc"));
        assertEquals("3,5", highlight("OK 최고", "ㅊㄱ"));
        // Initials and whole syllables mix: ㅊ matches 최 and 고 matches itself, in the middle of a
        // word.
        assertEquals("2,4", highlight("좋아최고", "ㅊ고"));
    }
}

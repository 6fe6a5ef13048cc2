/*
 * Highlights where a query prefix first matches a word in a text by putting one foreground color
 * span over that range. When the plain word-prefix search finds nothing, it copies the text into a
 * char buffer and retries the search through DXKoreanConsonantPattern. The span object is created
 * on the first match and reused for every later result.
 */
package kr.co.draledor.pops.util;

import android.database.CharArrayBuffer;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

public class PrefixHighlighter {
    private final int mPrefixHighlightColor;
    private ForegroundColorSpan mPrefixColorSpan;

    public PrefixHighlighter(int prefixHighlightColor) {
        mPrefixHighlightColor = prefixHighlightColor;
    }

    public void setText(TextView view, String text, char[] prefix) {
        view.setText(apply(text, prefix));
    }

    public CharSequence apply(CharSequence text, char[] prefix) {
        int start = FormatUtils.indexOfWordPrefix(text, prefix);
        if (start == -1) {
            final CharArrayBuffer buffer = new CharArrayBuffer(128);
            FormatUtils.copyToCharArrayBuffer(text.toString(), buffer);
            start = DXKoreanConsonantPattern.indexOfWord(buffer, prefix);
        }
        if (start != -1) {
            if (mPrefixColorSpan == null) {
                mPrefixColorSpan = new ForegroundColorSpan(mPrefixHighlightColor);
            }
            // The end is the start plus the prefix length, so a prefix "ab" found at index 3
            // colors indexes 3 and 4.
            final int end = start + prefix.length;
            final SpannableString result = new SpannableString(text);
            result.setSpan(mPrefixColorSpan, start, end, 0);
            return result;
        } else {
            return text;
        }
    }
}

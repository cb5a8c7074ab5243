/*
 * Builds styled text. boldSubstring bolds only the first occurrence of substring and throws
 * IllegalArgumentException if substring does not occur.
 */
package com.tormerio.feature.common;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

public class SpannableUtils {

    private static char[] ellipsisChars = new char[]{0x2026};
    private static final String ellipsis = new String(ellipsisChars);

    private static final char[] twoDotLeaderChars = {0x2025};
    private static final String twoDotLeader = new String(twoDotLeaderChars);

    public static Spannable boldSubstring(String fullString, String substring) {
        final int boldStart = fullString.indexOf(substring);
        if (boldStart == -1) {
            throw new IllegalArgumentException("boldSubstring is not a substring of fullString.");
        }

        Spannable boldSpannable = new SpannableString(fullString);
        // With INCLUSIVE_EXCLUSIVE, text inserted at the span's start becomes bold but text
        // inserted at its end does not. For example, ("Hello world", "world") bolds indices 6 to
        // 11.
        boldSpannable.setSpan(new StyleSpan(Typeface.BOLD), boldStart, boldStart + substring.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return boldSpannable;
    }

}

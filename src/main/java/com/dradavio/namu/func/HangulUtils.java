/*
 * Initial-consonant search for Korean text. A query may mix jamo initials, which match the first
 * consonant of each syllable, with ordinary characters, which are compared directly.
 */
package com.dradavio.namu.func;

/**
 * 초성 검색
 */
public class HangulUtils {
    /**
     * The 19 initials in the order Unicode uses for syllable composition, so the index computed in
     * toChosung selects the matching entry.
     */
    private static final char[] CHOSUNG_JAMO = {
            0x3131, 0x3132, 0x3134, 0x3137, 0x3138,
            0x3139, 0x3141, 0x3142, 0x3143, 0x3145,
            0x3146, 0x3147, 0x3148, 0x3149, 0x314a,
            0x314b, 0x314c, 0x314d, 0x314e
    };

    public static boolean isChosung(char c) {
        for (char cj : CHOSUNG_JAMO) {
            if (cj == c) {
                return true;
            }
        }

        return false;
    }

    public static char toChosung(char c) {
        if (!isHangulSyllable(c)) {
            return c;
        }

        final int ga = 0xac00;
        final int jung = 21;
        final int jong = 28;

        // Each initial spans 21 × 28 = 588 syllables from 0xAC00, so dividing gives 0 to 18. For
        // example, 0xD55C is 10588 past 0xAC00 and lands on index 18, the last entry.
        int index = (c - ga) / (jung * jong);
        return CHOSUNG_JAMO[index];
    }

    public static boolean matchChosung(String src, String chosung) {
        src = src.toLowerCase();
        chosung = chosung.toLowerCase();

        int min = src.length() - chosung.length();
        int chosungLen = chosung.length();
        if (min < 0) {
            return false;
        }

        // Every start position is tried, and a window matches when the inner loop reaches
        // chosungLen without a break. Both strings were lowercased, so Latin letters match
        // regardless of case.
        for (int i = 0; i <= min; i++) {
            int j;
            for (j = 0; j < chosungLen; j++) {
                if (isChosung(chosung.charAt(j)) && isHangulSyllable(src.charAt(i + j))) {
                    if (toChosung(src.charAt(i + j)) == chosung.charAt(j)) {
                        continue;
                    }
                } else if (src.charAt(i + j) == chosung.charAt(j)) {
                    continue;
                }

                break;
            }

            if (j == chosungLen) {
                return true;
            }
        }

        return false;
    }

    public static boolean isHangulSyllable(char c) {
        return 0xac00 <= c && c <= 0xd7a3;
    }
}

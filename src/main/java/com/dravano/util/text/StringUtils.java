package com.dravano.util.text;

import android.text.TextUtils;

public final class StringUtils {

    /**
     * Null sorts before any non-null string, and two nulls compare equal.
     */
    public static int compare(String s1, String s2) {
        int result;
        if (s1 == null) {
            result = (s2 == null) ? 0 : -1;
        } else {
            result = (s2 == null) ? 1 : s1.compareTo(s2);
        }
        return result;
    }

    public static String replaceAll(String source, StringPair... replaceChars) {
        // An empty or null source is returned unchanged.
        if (!TextUtils.isEmpty(source) && (replaceChars.length != 0)) {
            for (StringPair replace : replaceChars) {
                if ((replace.from == null) || (replace.to == null)) {
                    continue;
                }

                // Repeats until from no longer occurs, so "aaa" with "aa"→"a" ends as "a".
                // When to itself contains from, a single pass is made.
                while (source.contains(replace.from)) {
                    source = source.replace(replace.from, replace.to);
                    if (replace.to.contains(replace.from)) {
                        break;
                    }
                }
            }
        }
        return source;
    }

}

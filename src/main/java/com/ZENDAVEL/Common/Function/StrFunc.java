package com.ZENDAVEL.Common.Function;

/**
 * Null-safe string helpers.
 */
public class StrFunc {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /** True for a non-empty string of decimal digits only. */
    public static boolean isNumeric(String str) {
        if (isEmpty(str))
            return false;
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i)))
                return false;
        }
        return true;
    }

    public static int toInt(String str, int defaultValue) {
        return toInt(str, 10, defaultValue);
    }

    public static int toInt(String str, int radix, int defaultValue) {
        if (str == null)
            return defaultValue;
        try {
            return Integer.parseInt(str.trim(), radix);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** compareTo that orders null before any string. */
    public static int compare(String str1, String str2) {
        if (str1 == null)
            return (str2 == null) ? 0 : -1;
        if (str2 == null)
            return 1;
        return str1.compareTo(str2);
    }
}

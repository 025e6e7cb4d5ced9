package com.renvotro.tsd.scan;

/** Format a number removing unnecessary decimal places */
public final class NumberFormatUtil {

    /**
     * For example, 3.0 gives "3" and 2.5 gives "2.5". NaN and values beyond the long range fall
     * through to String.valueOf(double).
     */
    public static String formatNumber(double num) {
        long intPart = (long) num;
        return num == (double) intPart
                ? String.valueOf(intPart)
                : String.valueOf(num);
    }
}

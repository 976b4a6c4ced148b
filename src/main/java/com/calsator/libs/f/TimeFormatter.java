/*
 * Formats a duration with zero-padded minutes; 65 gives "01:05", and minutes are not capped, so
 * 3600 gives "60:00".
 */
package com.calsator.libs.f;

import java.util.Locale;

public class TimeFormatter {
    // seconds -> "mm:ss"
    public static String format(int seconds) {
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}

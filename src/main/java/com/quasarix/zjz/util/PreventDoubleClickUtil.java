package com.quasarix.zjz.util;

import android.os.SystemClock;

/**
 * Lets one click through per interval, so that a double tap starts a screen or a request once.
 */
public class PreventDoubleClickUtil {
    private static final long MIN_CLICK_DELAY_TIME = 500;
    private static long lastClickTime;

    /** False for a click within the interval after the last one let through. */
    public static boolean noDoubleClick() {
        long time = SystemClock.elapsedRealtime();
        if (time - lastClickTime < MIN_CLICK_DELAY_TIME) {
            return false;
        }
        lastClickTime = time;
        return true;
    }
}

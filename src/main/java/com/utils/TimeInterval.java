/*
 * Computes the next refresh deadline as the current time plus 24 hours, which is 86,400,000 ms.
 */
package com.utils;

import java.util.concurrent.TimeUnit;

public class TimeInterval {

    public static final long REFRESH_INTERVAL = TimeUnit.HOURS.toMillis(24);

    public static long getNextRefreshTime() {
        return System.currentTimeMillis() + REFRESH_INTERVAL;
    }
}

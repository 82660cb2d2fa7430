package net.vallara.common.utils;

import java.util.TimeZone;

public class TimeUtils {
    /**
     * Shifts an epoch time by the device zone's offset, so that it compares with UTC date strings
     * parsed in the device zone.
     */
    public static long adjustTimestamp(long timestamp) {
        // Uses the zone's offset at that instant, daylight saving included. Example: at UTC+2,
        // 7,200,000 ms is subtracted.
        return timestamp - TimeZone.getDefault().getOffset(timestamp);
    }
}

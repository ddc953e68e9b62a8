// Stand-in for the vendor device health service: answers the battery events that the run records
// in EVENTS, by type and time.
package com.samsung.android.sdhms;

import java.util.ArrayList;
import java.util.List;

public class SemDeviceHealthManager {
    public static final List<SemBatteryEventHistory> EVENTS = new ArrayList<>();

    public List<SemBatteryEventHistory> getBatteryEventHistory(long startTime, long endTime, int type) {
        List<SemBatteryEventHistory> events = new ArrayList<>();
        for (SemBatteryEventHistory event : EVENTS) {
            if (event.getType() == type && event.getUpdatedTimestamp() >= startTime
                    && event.getUpdatedTimestamp() <= endTime) {
                events.add(event);
            }
        }
        return events;
    }
}

// Stand-in for the vendor device health service's battery event record.
package com.samsung.android.sdhms;

public class SemBatteryEventHistory {
    private final int type;
    private final long updatedTimestamp;

    public SemBatteryEventHistory(int type, long updatedTimestamp) {
        this.type = type;
        this.updatedTimestamp = updatedTimestamp;
    }

    public int getType() {
        return type;
    }

    public long getUpdatedTimestamp() {
        return updatedTimestamp;
    }
}

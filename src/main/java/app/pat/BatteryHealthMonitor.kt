/*
 * Holds a BatteryManager taken from the inherited context at construction and a new
 * SemDeviceHealthManager, with a settable shared instance in the companion.
 */
package app.pat

import android.os.BatteryManager
import base.BaseContextHolder
import com.samsung.android.sdhms.SemDeviceHealthManager

class BatteryHealthMonitor: BaseContextHolder(){

    companion object{
        var instance: BatteryHealthMonitor? = null
    }

    val batteryManager: BatteryManager = context.getSystemService("batterymanager") as BatteryManager

    val healthManager: SemDeviceHealthManager = SemDeviceHealthManager()
}

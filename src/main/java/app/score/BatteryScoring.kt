/*
 * Turns the time since the last battery event into a score while the device is charging, and
 * returns 0 when it is not charging. The look-back window starts hours / 24 days before now. The
 * elapsed time is taken in hours, or multiplied by 60 when period is "m" or when a fixed package
 * carries the platform signature, and then passed to toScore. The result is logged only on
 * non-ship, userdebug or eng builds, or when debug is enabled.
 */
package app.score

import android.content.pm.PackageManager
import android.os.RemoteException
import android.os.SemSystemProperties
import android.util.Log
import com.samsung.android.sdhms.SemBatteryEventHistory
import app.debug.DebugConfig
import app.pat.BatteryHealthMonitor
import app.services.ContextManager
import core.provide
import java.util.Calendar

internal class BatteryScoring : BaseScoring() {
  private val tag = javaClass.simpleName
  private val batteryHealthMonitor = provide(BatteryHealthMonitor::class.java)

  override fun score(): Int {
    var score = 0
    var usageTime = 0f

    if (batteryHealthMonitor.batteryManager.isCharging()) {
      val startTime = Calendar.getInstance()
      // hours / 24 is integer division, so hours = 30 looks back one day and any value below 24
      // looks back zero days.
      startTime.add(Calendar.DAY_OF_YEAR, -(hours / 24))
      val endTime = Calendar.getInstance()
      val batteryEventHistory = batteryHealthMonitor.healthManager.getBatteryEventHistory(
        startTime.timeInMillis, endTime.timeInMillis, 2)

      // Timestamp of the latest battery event in the period, or its start when none was recorded while charging
      val lastEventTime = if (batteryHealthMonitor.batteryManager.isCharging() && batteryEventHistory.isNullOrEmpty()) {
        startTime.timeInMillis
      } else if (!batteryEventHistory.isNullOrEmpty()) {
        (batteryEventHistory.last() as SemBatteryEventHistory).updatedTimestamp
      } else {
        -1L
      }
      val currentTime = System.currentTimeMillis()

      if (period != "m") {
        val packageManager = ContextManager.getInstance().context.packageManager
        try {
          // Example: 2 hours since the last event gives 2.0 on the plain branch and 120.0 on the
          // multiplied branch.
          usageTime = if (packageManager.checkSignatures(
              "android",
              "com.samsung.android.patsverifier") == PackageManager.SIGNATURE_MATCH){
            (currentTime - lastEventTime) / 1000f / 3600f * 60
          } else {
            (currentTime - lastEventTime) / 1000f / 3600f
          }
        } catch (e: RemoteException) {
          //Signature check failed
          usageTime = (currentTime - lastEventTime) / 1000f / 3600f
        }
      } else {
        // This uses the same factor of 60 as the signature-match branch, so 30 minutes gives 0.5 *
        // 60 = 30.0.
        usageTime = (currentTime - lastEventTime) / 1000f / 3600f * 60
      }
      score = toScore(usageTime)
    }

    val message = "$tag: getScoreInternal: score=$score"
    if (SemSystemProperties.get("ro.product_ship", "") == "false"
      || SemSystemProperties.get("ro.build.type", "") == "userdebug"
      || SemSystemProperties.get("ro.build.type", "") == "eng" || DebugConfig.isDebugEnabled) {
      Log.println(Log.INFO, "PAT", message)
    }
    return score
  }

  override fun getTag(): String {
    return tag
  }
}

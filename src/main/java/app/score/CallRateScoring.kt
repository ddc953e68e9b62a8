/*
 * Scores how often the call tracker has recorded the calling app within a recent window. The
 * window length in seconds comes from the first "<digits>s" match in period. The first package
 * name of the calling UID selects a list of timestamps in the tracker's map. Entries inside the
 * window are counted, and the count goes to toScore.
 */
package app.score

import android.os.Binder
import android.os.SemSystemProperties
import android.util.Log
import app.debug.DebugConfig
import app.services.CryptoManager
import java.util.LinkedHashMap
import java.util.LinkedList
import java.util.regex.Pattern

internal class CallRateScoring : BaseScoring() {
  private val tag = javaClass.simpleName

  private val functionCallTracker = CryptoManager.getCallTrackerInstance()

  override fun score(): Int {
    // When period has no such match, periodInt stays 0 and only timestamps at or after currentTime
    // are counted; for example, "30s" yields a 30-second window.
    val patternPeriod = Pattern.compile("(\\d+)s")
    val matcherPeriod = patternPeriod.matcher(period)
    var periodInt = 0

    if (matcherPeriod.find()) {
      val sPeriod = matcherPeriod.group()
      // This drops the trailing "s" from the match, so "45s" becomes 45.
      periodInt = sPeriod.substring(0, sPeriod.length - 1).toInt()
    }

    val currentTime = System.currentTimeMillis()
    val callingUid = Binder.getCallingUid()
    val packageList = functionCallTracker.context.packageManager.getPackagesForUid(callingUid)

    // Number of calls recorded for the package within the period
    var rate = packageList?.get(0)?.let { packageName ->
      ((functionCallTracker.backing as LinkedHashMap<*, *>)[packageName] as LinkedList<*>?)?.filter { timestamp ->
        currentTime - periodInt * 1000 <= (timestamp as Number).toLong()
      }?.size
    } ?: 0

    // A missing package list, a missing package entry or a missing timestamp list each give a rate
    // of 0 before scoring.
    val score = toScore(rate)

    val message = "$tag: number of request per $periodInt seconds = $rate. getScoreInternal: score=$score"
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

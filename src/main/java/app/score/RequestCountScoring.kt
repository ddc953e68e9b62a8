/*
 * Scores the calling app by the total number of entries the call tracker holds for its first
 * package name, with no time window, and logs the score under the usual build and debug gating.
 */
package app.score

import android.os.Binder
import android.os.SemSystemProperties
import android.util.Log
import app.debug.DebugConfig
import app.services.CryptoManager
import java.util.LinkedHashMap
import java.util.LinkedList

internal class RequestCountScoring : BaseScoring() {
  private val tag = javaClass.simpleName
  private val functionCallTracker = CryptoManager.getCallTrackerInstance()

  override fun score(): Int {
    val callingUid = Binder.getCallingUid()
    val packageList = functionCallTracker.context.packageManager.getPackagesForUid(callingUid)
    // A UID with no packages, or a package that is absent from the tracker's map, counts as 0.
    // When a UID maps to several packages, only packageList[0] is used.
    val count = packageList?.get(0)?.let { packageName ->
      ((functionCallTracker.backing as LinkedHashMap<*, *>)[packageName] as LinkedList<*>?)?.size
    } ?: 0

    val score = toScore(count)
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

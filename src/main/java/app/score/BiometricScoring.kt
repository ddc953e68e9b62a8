/*
 * Scores whether a biometric unlock is set up for the current user. A device without a
 * fingerprint, iris or face feature gets 0 and no lookup is made. Otherwise the lock-settings
 * value for the current user selects positiveScore when it is non-zero and negativeScore when it
 * is zero, with a null score treated as 0. The result is logged under the same build and debug
 * gating as the other scorers.
 */
package app.score

import android.app.ActivityManager
import android.content.pm.PackageManager
import android.os.SemSystemProperties
import android.util.Log
import com.android.internal.widget.ILockSettings
import app.debug.DebugConfig
import app.services.DeviceConfigManager
import app.system.ServiceProvider
import core.provide

internal class BiometricScoring : BaseScoring() {
  private val deviceConfig = provide(DeviceConfigManager::class.java)

  override fun score(): Int {
    val packageManager = deviceConfig.context.packageManager
    val hasSensor =
      (packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)
          || packageManager.hasSystemFeature(PackageManager.FEATURE_IRIS)
          || packageManager.hasSystemFeature(PackageManager.FEATURE_FACE))

    var score = 0
    if (hasSensor) {
      val currentUser: Int = ActivityManager.getCurrentUser()
      // The stored long defaults to 0 when unset and is truncated to Int, so only its low 32 bits
      // decide the outcome.
      val lockscreenBiometric = (ServiceProvider.lockSettings as ILockSettings)
        .getLong("lockscreen.samsung_biometric", 0L, currentUser).toInt()

      if (lockscreenBiometric != 0) score = positiveScore ?: 0 else score = negativeScore ?: 0
    }

    val message = "BiometricRegistrationScoring: getScoreInternal: score=$score"
    if (SemSystemProperties.get("ro.product_ship", "") == "false"
      || SemSystemProperties.get("ro.build.type", "") == "userdebug"
      || SemSystemProperties.get("ro.build.type", "") == "eng" || DebugConfig.isDebugEnabled) {
      Log.println(Log.INFO, "PAT", message)
    }

    return score
  }

}

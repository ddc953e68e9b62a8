/*
 * Scores the device by its lock state and by the time since the screen was last unlocked. A locked
 * device returns the largest value in scores at once. Otherwise the stored unlock timestamp is
 * subtracted from now. The elapsed time, in hours or multiplied by 60 under the same period and
 * signature conditions as battery scoring, is passed to toScore.
 */
package app.score

import android.app.KeyguardManager
import android.content.pm.PackageManager
import android.os.RemoteException
import com.samsung.android.privateaccesstokens.data.Const
import com.samsung.android.privateaccesstokens.data.wrapper.DESharedPreferenceWrapper
import app.services.ContextManager
import app.services.DeviceConfigManager
import core.provide
import provider.ManagerProvider

internal class DeviceLockScoring : BaseScoring() {
  private val tag = javaClass.simpleName
  override fun score(): Int {
    val isLock = (provide(DeviceConfigManager::class.java).keyguardManager as KeyguardManager).isDeviceLocked
    ManagerProvider.logInfo("$tag: getScoreInternal: isDeviceLocked=$isLock")

    if (isLock) {
      // A null scores map gives 0, while an empty map makes maxOf throw NoSuchElementException.
      return scores?.values?.maxOf { it } ?: 0
    }

    val unlockScreenTimestamp = (provide(DeviceConfigManager::class.java).preferences as DESharedPreferenceWrapper)
      .getInHouseLong(Const.InHouseSharedPrefKey.UNLOCK_SCREEN_TIME_STAMP)
    val currentTime = System.currentTimeMillis()

    val score = if (period != "m") {
      val packageManager = ContextManager.getInstance().context.packageManager
      try {
        (if (packageManager.checkSignatures(
            "android",
            "com.samsung.android.patsverifier") == PackageManager.SIGNATURE_MATCH) {
          // Example: an unlock 90 minutes ago gives 1.5 hours, which is scaled to 90.0 before
          // toScore.
          toScore((currentTime - unlockScreenTimestamp).toFloat() / 1000 / 3600 * 60)
        } else {
          toScore((currentTime - unlockScreenTimestamp).toFloat() / 1000 / 3600)
        })
      } catch (e: RemoteException) {
        // A RemoteException from the signature check falls back to unscaled hours.
        toScore((currentTime - unlockScreenTimestamp).toFloat() / 1000 / 3600)
      }
    } else {
      toScore((currentTime - unlockScreenTimestamp).toFloat() / 1000 / 3600 * 60)
    }

    ManagerProvider.logInfo("$tag: getScoreInternal: score=$score")

    return score
  }

  override fun getTag(): String {
    return tag
  }
}

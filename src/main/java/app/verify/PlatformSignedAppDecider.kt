/*
 * Decides whether the app behind the current Binder call is signed with the same certificate as
 * the "android" platform package. It takes the first package of the calling UID, compares
 * signatures through the package manager, and returns true only on SIGNATURE_MATCH. The start and
 * the result are logged on non-ship, userdebug or eng builds, or when debug is enabled.
 */
package app.verify

import android.content.Context
import android.content.pm.PackageManager
import android.os.Binder
import android.os.SemSystemProperties
import android.util.Log
import app.debug.DebugConfig
import app.services.ContextManager

internal class PlatformSignedAppDecider : ScoringRule {
  /**
   * This is resolved once at construction, so ContextManager must already hold a context when the
   * object is created.
   */
  private val context: Context = ContextManager.getInstance().context

  override fun decide(): Boolean {
    if (SemSystemProperties.get("ro.product_ship", "") == "false"
      || SemSystemProperties.get("ro.build.type", "") == "userdebug"
      || SemSystemProperties.get("ro.build.type", "") == "eng" || DebugConfig.isDebugEnabled) {
      Log.println(Log.INFO, "PAT", "PlatformSignedAppCheckDeciding: Start verifying")
    }

    // Binder.getCallingUid gives the IPC caller only while a binder transaction is being handled;
    // otherwise it returns this process's own UID.
    val callingUid = Binder.getCallingUid()
    val packageList = context.packageManager.getPackagesForUid(callingUid)

    // A UID with no packages leaves nothing to check, so decide returns false instead of indexing
    // an empty array.
    if (packageList.isNullOrEmpty()) {
      return false
    }

    val packageName = packageList[0]
    val isValid = try {
      context.packageManager.checkSignatures("android",
        packageName) == PackageManager.SIGNATURE_MATCH
    } catch (e: Exception) {
      Log.println(Log.ERROR, "PAT", "PlatformSignedAppCheckDeciding: FAILED to check valid of package=$packageName, ${e.message}")
      false
    }

    val resultMessage = "PlatformSignedAppCheckDeciding: verified successfully: isValid=$isValid"
    if (SemSystemProperties.get("ro.product_ship", "") == "false"
      || SemSystemProperties.get("ro.build.type", "") == "userdebug"
      || SemSystemProperties.get("ro.build.type", "") == "eng" || DebugConfig.isDebugEnabled) {
      Log.println(Log.INFO, "PAT", resultMessage)
    }
    return isValid
  }
}

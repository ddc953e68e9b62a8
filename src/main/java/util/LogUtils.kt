package util

import android.content.Context
import android.os.Build
import android.util.Log

object LogUtils {
    fun stackTraceToString(e: Throwable): String = Log.getStackTraceString(e)

    /**
     * The app's version name, or "" when the package cannot be read.
     */
    fun getAppVersion(context: Context): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    } catch (e: Exception) {
        ""
    }

    /**
     * Manufacturer, device and SDK level of this device, e.g. "samsung/dm3q/35".
     */
    fun getDeviceInfo(context: Context): String =
        "${Build.MANUFACTURER}/${Build.DEVICE}/${Build.VERSION.SDK_INT}"
}

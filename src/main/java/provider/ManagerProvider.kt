package provider

import android.util.Log
import app.pat.DvsTokenManager
import app.pat.StorageManager
import core.provide

object ManagerProvider {
    @JvmStatic
    fun log(message: String) {
        Log.println(Log.DEBUG, "PAT", message)
    }

    /**
     * Logged only on non-ship, userdebug or eng builds, or when debug logging is on.
     */
    fun logInfo(message: String) {
        if (isDebugLoggable()) {
            Log.println(Log.INFO, "PAT", message)
        }
    }

    fun isDebugLoggable(): Boolean = DvsTokenManager.isDebugLogEnabled()

    fun getStorageManager(): StorageManager = provide(StorageManager::class.java)
}

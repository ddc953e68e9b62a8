package app.system

import android.os.ServiceManager
import app.pat.GsonProvider
import com.android.internal.widget.ILockSettings

object ServiceProvider {
    val gsonProvider = lazy(GsonProvider.TERTIARY_GSON)

    /**
     * Looked up on each use, so a restarted lock settings service is found again.
     */
    val lockSettings: ILockSettings
        get() = ILockSettings.Stub.asInterface(ServiceManager.getService("lock_settings"))
}

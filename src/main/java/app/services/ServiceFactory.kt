package app.services

import app.system.ServiceProvider
import android.accounts.AccountManager
import android.app.KeyguardManager
import com.samsung.android.privateaccesstokens.data.wrapper.DESharedPreferenceWrapper

/**
 * Kind 0 gives an AccountManager and 1 a KeyguardManager; any other value gives preferences. All
 * use the context held by the DeviceConfigManager.
 */
class ServiceFactory(val context: DeviceConfigManager, val kind: Int) : () -> Any {
    override fun invoke() : Any {
        when (kind) {
            0 -> {
                // reading the field makes sure ServiceProvider is initialized first
                ServiceProvider.gsonProvider
                return AccountManager.get(context.context)
            }
            1 -> return context.context.getSystemService("keyguard") as KeyguardManager
        }

        return DESharedPreferenceWrapper(context.context)
    }
}

/*
 * A function object that gives a service from deviceConfig's context by kind: 0 gives the account
 * manager, 1 the keyguard manager, and any other value a new DESharedPreferenceWrapper.
 */
package app.services

import app.system.ServiceProvider
import android.accounts.AccountManager
import android.app.KeyguardManager
import com.samsung.android.privateaccesstokens.data.wrapper.DESharedPreferenceWrapper

class ServiceFactory(val deviceConfig: DeviceConfigManager, val kind: Int) : () -> Any {
    override fun invoke() : Any {
        when (kind) {
            0 -> {
                // reading the field makes sure ServiceProvider is initialized first
                ServiceProvider.gsonProvider
                return AccountManager.get(deviceConfig.context)
            }
            1 -> return deviceConfig.context.getSystemService("keyguard") as KeyguardManager
        }

        // Reached for every kind except 0 and 1, with a new wrapper built on each call.
        return DESharedPreferenceWrapper(deviceConfig.context)
    }
}

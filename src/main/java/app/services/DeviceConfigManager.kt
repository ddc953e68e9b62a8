/*
 * Answers device questions for the rest of the app: whether a package is installed, the locale's
 * country, and platform build properties. It also offers three services that are created only when
 * first used. Its context comes from BaseContextHolder, and provide() keeps the one shared
 * instance in the companion.
 */
package app.services

import android.content.pm.PackageManager
import android.os.SemSystemProperties
import base.BaseContextHolder
import com.samsung.android.privateaccesstokens.data.Const

class DeviceConfigManager : BaseContextHolder() {
    companion object {
        var instance: DeviceConfigManager? = null
    }

    /**
     * Each of the three is built once, on first access, by ServiceFactory, which is given this
     * holder and its own index 0, 1 or 2.
     */
    val accountManager by lazy(ServiceFactory(this, 0))
    val keyguardManager by lazy(ServiceFactory(this, 1))
    val preferences by lazy(ServiceFactory(this, 2))

    /**
     * Only NameNotFoundException is turned into false; any other exception propagates to the
     * caller.
     */
    fun isInstalled(packageName: String): Boolean = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    fun getCountryCode(): String = context.resources.configuration.locales[0].country

    /**
     * One UI core version as the platform reports it, e.g. 60100 for 6.1; null when unknown.
     */
    fun getOneUiCoreVersion(): Int? = SemSystemProperties.get("ro.build.version.oneui", "").toIntOrNull()

    /**
     * A missing property reads as "0", so it counts as no warranty bit.
     */
    fun hasWarrantyBit(): Boolean =
        SemSystemProperties.get(Const.FeatureTag.SYSTEM_PROPERTIES_RO_KNOX_WARRANTY_BIT, "0") == "1"

    /**
     * True only when the bootloader reports itself locked.
     */
    fun hasBootloader(): Boolean =
        SemSystemProperties.get(Const.FeatureTag.SYSTEM_PROPERTIES_RO_BOOT_FLASH_UNLOCKED, "") == "1"
}

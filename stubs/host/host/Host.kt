// The run's host part: under Robolectric it serves what only a device or a server gives (the
// keystore, lock settings and event delegation stand-ins, the loopback server) and sets up a
// device that a person uses.
package host

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Application
import android.app.job.JobScheduler
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.BatteryManager
import android.os.Looper
import android.os.Parcel
import android.os.IBinder
import android.telephony.TelephonyManager
import app.pat.BatteryHealthMonitor
import app.pat.DevModeManager
import app.pat.DvsTokenManager
import app.pat.JobServiceHelper
import app.pat.PatRuleHelper
import app.pat.RuleManager
import app.pat.StorageManager
import app.services.CryptoManager
import app.services.DeviceConfigManager
import app.services.PassManager
import com.android.internal.widget.ILockSettings
import com.samsung.android.privateaccesstokens.components.services.jobs.PatJobService
import com.samsung.android.sdhms.SemBatteryEventHistory
import com.samsung.android.sdhms.SemDeviceHealthManager
import com.samsung.android.sepunion.SemEventDelegationManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowSystemProperties
import scoring.ScoringEngine

object Host {
    const val BROWSER = "com.sec.android.app.sbrowser"
    const val BROWSER_UID = 10100
    const val DESCRIPTOR = "com.samsung.android.privateaccesstokens.IPATService"
    // A 15-digit IMEI whose Luhn check digit is right.
    const val IMEI = "490154203237518"
    private val PLATFORM_SIGNATURE = Signature("0a0b0c0d")

    val server: PatServer by lazy { PatServer().also { it.start() } }

    /**
     * Serves the stand-ins and the loopback server to the started application, once its start
     * job is scheduled.
     */
    fun start(app: Application) {
        KeystoreStandIn.install()
        server.reset()
        System.setProperty("pat.server.url", server.url)
        shadowOf(app).setSystemService("semeventdelegator", SemEventDelegationManager(app))
        ShadowServiceManager.addBinderService("lock_settings", ILockSettings::class.java, LockSettingsStandIn())
        val scheduler = app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        val deadline = System.currentTimeMillis() + 5000
        while (scheduler.getPendingJob(1000) == null && System.currentTimeMillis() < deadline) Thread.sleep(10)
    }

    /**
     * A device a person uses: platform-signed browser calling, an attestation key, a valid IMEI,
     * a locked bootloader, an account, a registered fingerprint, a recent unlock and charge.
     */
    fun setUpDevice(app: Application) {
        val packageManager = shadowOf(app.packageManager)
        for (name in listOf("android", BROWSER)) {
            packageManager.installPackage(PackageInfo().apply { packageName = name; signatures = arrayOf(PLATFORM_SIGNATURE) })
        }
        packageManager.getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(PLATFORM_SIGNATURE)
        packageManager.setPackagesForUid(BROWSER_UID, BROWSER)
        packageManager.setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        ShadowBinder.setCallingUid(BROWSER_UID)
        ShadowSystemProperties.override("ro.security.keystore.keytype", "sakv2")
        ShadowSystemProperties.override("ro.boot.warranty_bit", "0")
        ShadowSystemProperties.override("ro.boot.flash.locked", "1")
        shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setImei(IMEI)
        shadowOf(AccountManager.get(app)).addAccount(Account("person@example.com", "com.osp.app.signin"))
        LockSettingsStandIn.VALUES["lockscreen.samsung_biometric"] = 1L
        shadowOf(app.getSystemService(Context.BATTERY_SERVICE) as BatteryManager).setIsCharging(true)
        SemDeviceHealthManager.EVENTS.add(SemBatteryEventHistory(2, System.currentTimeMillis() - 30 * 60 * 1000L))
        app.sendBroadcast(android.content.Intent(android.content.Intent.ACTION_USER_PRESENT).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Starts the PAT job as the JobScheduler does, and waits until it finishes. */
    fun runPatJob(): PatJobService {
        val service = Robolectric.buildService(PatJobService::class.java).create().get()
        service.onStartJob(null)
        val deadline = System.currentTimeMillis() + 20000
        while (!shadowOf(service).isJobFinished && System.currentTimeMillis() < deadline) Thread.sleep(10)
        return service
    }

    /** A binder call to the service, as the browser makes it. */
    fun transact(binder: IBinder, code: Int, write: Parcel.() -> Unit = {}): Parcel {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        data.writeInterfaceToken(DESCRIPTOR)
        data.write()
        binder.transact(code, data, reply, 0)
        reply.setDataPosition(0)
        reply.readException()
        return reply
    }

    /** Forgets what the application kept in its singletons, for the next start. */
    fun reset() {
        StorageManager.instance = null
        DeviceConfigManager.instance = null
        DevModeManager.instance = null
        BatteryHealthMonitor.instance = null
        DvsTokenManager.instance = null
        ScoringEngine.instance = null
        RuleManager.instance = null
        PassManager.instance = null
        CryptoManager.instance = null
        CryptoManager.telephonyInstance = null
        CryptoManager.rateLimitInstance = null
        for ((owner, field) in listOf(RuleManager::class.java to "rule", RuleManager::class.java to "settings", PatRuleHelper::class.java to "rules")) {
            owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        JobServiceHelper.scheduledJobs.clear()
        PatJobService.firstRunPending = true
        SemDeviceHealthManager.EVENTS.clear()
        LockSettingsStandIn.VALUES.clear()
        ShadowBinder.reset()
    }
}

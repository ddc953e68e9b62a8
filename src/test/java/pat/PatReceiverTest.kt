/*
 * Sends broadcasts to the started application and checks what its receivers change: the scheduled
 * job, the stored enable state and the unlock time. send idles the main looper, so the receiver
 * has run before the next assertion. Package events carry the package in a package: URI.
 */
package pat

import android.app.job.JobScheduler
import android.content.Intent
import android.net.Uri
import app.pat.AppListener
import app.score.DeviceLockScoring
import com.samsung.android.privateaccesstokens.data.Const
import com.samsung.android.privateaccesstokens.data.ScoringRuleItem
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import provider.ManagerProvider

class PatReceiverTest : HostTest() {
    private val beta = "com.sec.android.app.sbrowser.beta"
    private val storage get() = ManagerProvider.getStorageManager()
    private val enabled get() = storage.preferences.getInHouseBoolean(Const.InHouseSharedPrefKey.PAT_ENABLE_STATE)

    private fun send(intent: Intent) {
        app.sendBroadcast(intent)
        idle()
    }

    private fun lazyBoot() = send(Intent("com.samsung.intent.action.LAZY_BOOT_COMPLETE").setPackage(app.packageName))

    private fun packageEvent(action: String, packageName: String) = send(Intent(action, Uri.parse("package:$packageName")))

    @Test
    fun lazyBootSchedulesJobAndRelayedInstallOfBrowserEnablesPat() {
        Host.setUpDevice(app)
        storage.setPackageEnabled(Host.BROWSER, false)
        val scheduler = app.getSystemService(JobScheduler::class.java)!!
        // Cancelling first ensures that the pending job found afterwards comes from the lazy-boot
        // broadcast.
        scheduler.cancelAll()
        lazyBoot()
        assertNotNull(scheduler.getPendingJob(1000))
        assertFalse(enabled)
        packageEvent(Intent.ACTION_PACKAGE_ADDED, Host.BROWSER)
        assertTrue(enabled)
    }

    @Test
    fun removingOrClearingBothBrowsersDisablesPatOnce() {
        lazyBoot()
        storage.saveEnabledPackages(setOf(Host.BROWSER, beta))
        var told = 0
        storage.listeners.add(object : AppListener {
            override fun onPATStateChanged(oldValue: Boolean, newValue: Boolean) {
                told++
            }
        })
        // With both browsers enabled, removing one keeps PAT on, and clearing an unrelated app
        // changes nothing. Only clearing the second browser turns PAT off, and listeners hear of
        // it once.
        packageEvent(Intent.ACTION_PACKAGE_FULLY_REMOVED, Host.BROWSER)
        packageEvent(Intent.ACTION_PACKAGE_DATA_CLEARED, "com.other.app")
        assertTrue(enabled)
        assertEquals(0, told)
        packageEvent(Intent.ACTION_PACKAGE_DATA_CLEARED, beta)
        assertFalse(enabled)
        assertEquals(1, told)
    }

    @Test
    fun userPresentStoresUnlockTimeThatDeviceLockScoringReads() {
        val scoring = DeviceLockScoring().apply {
            load(ScoringRuleItem(Const.Scoring.PHONE_UNLOCK_DURATION_TAG, "h", listOf(mapOf("from" to 0, "to" to 1, "score" to 7))))
        }
        // Nothing in this test has yet sent ACTION_USER_PRESENT, and the scoring gives 0.
        // Afterwards the stored time falls in the 0 to 1 hour band, giving 7.
        assertEquals(0, scoring.score())
        send(Intent(Intent.ACTION_USER_PRESENT).setPackage(app.packageName))
        assertEquals(7, scoring.score())
    }
}

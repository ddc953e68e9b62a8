/*
 * Checks single scorings and deciders on a device set up by Host.setUpDevice. Each test then
 * changes one shadow or stored value at a time and reads the new score or decision. Token tests
 * serve a changed rule and fetch it before requesting.
 */
package pat

import android.accounts.AccountManager
import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.telephony.TelephonyManager
import app.pat.DvsTokenManager
import app.pat.RuleManager
import app.score.AccountScoring
import app.score.BaseScoring
import app.score.BatteryScoring
import app.score.BiometricScoring
import app.score.CallRateScoring
import app.score.DeviceLockScoring
import app.score.RequestCountScoring
import app.services.CryptoManager
import app.verify.PlatformSignedAppDecider
import app.verify.TrustDecider
import com.samsung.android.privateaccesstokens.data.Const
import com.samsung.android.privateaccesstokens.data.ScoringRuleItem
import com.samsung.android.privateaccesstokens.data.wrapper.DESharedPreferenceWrapper
import com.samsung.android.sdhms.SemBatteryEventHistory
import com.samsung.android.sdhms.SemDeviceHealthManager
import core.provide
import host.Host
import host.LockSettingsStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowSystemProperties
import pat.service.TokenRequestCoroutine
import pat.service.ValueHolder
import provider.ManagerProvider
import java.util.LinkedList

class ScoringTest : HostTest() {
    private val hour = 60 * 60 * 1000L
    private val passFail = mapOf("positive" to 5, "negative" to -5)

    @Before
    fun device() = Host.setUpDevice(app)

    /**
     * Loads the scoring with the given unit and entries under an empty tag.
     */
    private fun <T : BaseScoring> T.rule(unit: String, vararg entries: Map<String, Any>) =
        apply { load(ScoringRuleItem("", unit, entries.toList())) }

    /**
     * Without an upper bound the band is left open above.
     */
    private fun range(from: Int, to: Int?, score: Int) =
        if (to == null) mapOf("from" to from, "score" to score) else mapOf("from" to from, "to" to to, "score" to score)

    /**
     * Runs one token request and returns what it put in the holder, or null when no token was
     * issued.
     */
    private fun requestToken(): String? {
        val holder = ValueHolder()
        runBlocking { TokenRequestCoroutine(holder, BinderServiceTest.CHALLENGE, "test")() }
        return holder.value as String?
    }

    private val isHuman get() = ManagerProvider.getStorageManager().preferences.getInHouseBoolean(Const.InHouseSharedPrefKey.PAT_IS_HUMAN)

    @Test
    fun thresholdMustBeExceededAndForceSetHumanSkipsScoring() = runBlocking {
        // A threshold of 110 gives no token and 109 gives one. So the set-up device scores above
        // 109 but not above 110, and the threshold must be exceeded.
        serveRule("TV" to "110")
        RuleManager().fetchRule(forceUpdate = true)
        assertEquals(null, requestToken())
        assertFalse(isHuman)
        serveRule("TV" to "109")
        RuleManager().fetchRule(forceUpdate = true)
        assertTrue(requestToken()!!.isNotEmpty())
        assertTrue(isHuman)
        // Changing the IMEI's last digit blocks the token although the human flag is stored. With
        // FSH at 1 a token comes despite a threshold of 1000 and the changed IMEI.
        shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setImei("490154203237517")
        assertEquals(null, requestToken())
        serveRule("FSH" to "1", "TV" to "1000")
        RuleManager().fetchRule(forceUpdate = true)
        assertTrue(requestToken()!!.isNotEmpty())
    }

    @Test
    fun biometricScoresEnrolmentOnlyWithSensor() {
        val scoring = BiometricScoring().rule("", passFail)
        // Without the stored enrolment value the negative score applies. Without the fingerprint
        // feature the score is 0 either way.
        assertEquals(5, scoring.score())
        LockSettingsStandIn.VALUES.clear()
        assertEquals(-5, scoring.score())
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, false)
        assertEquals(0, scoring.score())
    }

    @Test
    fun accountScoresSignedInAccount() {
        val scoring = AccountScoring().rule("", passFail)
        assertEquals(5, scoring.score())
        shadowOf(AccountManager.get(app)).removeAllAccounts()
        assertEquals(-5, scoring.score())
    }

    @Test
    fun deviceLockScoresHoursSinceUnlockAndLockedAsHighest() {
        val scoring = DeviceLockScoring().rule("h", range(0, 1, 7), range(1, null, 2))
        // The unlock broadcast in setUpDevice puts the device in the 0 to 1 hour band, and an
        // unlock three hours ago falls in the open band. A locked device gives 7 again, whatever
        // the stored time.
        assertEquals(7, scoring.score())
        DESharedPreferenceWrapper(app).setInHouseLong(Const.InHouseSharedPrefKey.UNLOCK_SCREEN_TIME_STAMP, System.currentTimeMillis() - 3 * hour)
        assertEquals(2, scoring.score())
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceLocked(true)
        assertEquals(7, scoring.score())
    }

    @Test
    fun batteryScoresTimeSinceLastChargeEventWhileCharging() {
        val scoring = BatteryScoring().rule("h", mapOf("hours" to 48), range(0, 1, 4), range(1, null, 1))
        // setUpDevice left one event 30 minutes old. Adding one five hours old and dropping the
        // first moves the score to the band from 1 hour, and not charging gives 0.
        assertEquals(4, scoring.score())
        SemDeviceHealthManager.EVENTS.add(SemBatteryEventHistory(2, System.currentTimeMillis() - 5 * hour))
        SemDeviceHealthManager.EVENTS.removeAt(0)
        assertEquals(1, scoring.score())
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIsCharging(false)
        assertEquals(0, scoring.score())
    }

    @Test
    fun requestScoringsCountCallerRequestsAndRateWithinPeriod() {
        val now = System.currentTimeMillis()
        @Suppress("UNCHECKED_CAST")
        (CryptoManager.getCallTrackerInstance().backing as MutableMap<String, LinkedList<Long>>)[Host.BROWSER] =
            LinkedList(listOf(now - 120_000, now - 10_000, now))
        // All three timestamps count, giving 3 and the -3 band. Only the last two lie within 60
        // seconds, so the rate of 2 scores 3.
        assertEquals(-3, RequestCountScoring().rule("", range(0, 2, 3), range(3, null, -3)).score())
        assertEquals(3, CallRateScoring().rule("60s", range(0, 2, 3), range(3, null, -3)).score())
    }

    @Test
    fun decidersCheckCallerImeiBootloaderAndAttestation() {
        assertTrue(PlatformSignedAppDecider().decide())
        shadowOf(app.packageManager).setPackagesForUid(10200, "com.other.browser")
        ShadowBinder.setCallingUid(10200)
        // A caller whose package was not installed with the platform signature fails.
        assertFalse(PlatformSignedAppDecider().decide())

        val telephony = shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        // Check 1 fails for an IMEI differing from Host.IMEI in its last digit and for one a digit
        // short. Check 2 needs warranty_bit 0 and flash.locked 1.
        assertTrue(TrustDecider(1).decide())
        telephony.setImei("490154203237517")
        assertFalse(TrustDecider(1).decide())
        telephony.setImei("49015420323751")
        assertFalse(TrustDecider(1).decide())

        assertTrue(TrustDecider(2).decide())
        ShadowSystemProperties.override("ro.boot.warranty_bit", "1")
        assertFalse(TrustDecider(2).decide())
        ShadowSystemProperties.override("ro.boot.warranty_bit", "0")
        ShadowSystemProperties.override("ro.boot.flash.locked", "0")
        assertFalse(TrustDecider(2).decide())

        assertTrue(TrustDecider(3).decide())
        Host.server.reset()
        ShadowSystemProperties.override("ro.security.keystore.keytype", "")
        // Check 3 still passes after the server reset and an empty keytype property. It fails once
        // DvsTokenManager saves an empty token.
        assertTrue(TrustDecider(3).decide())
        provide(DvsTokenManager::class.java).saveToken("")
        assertFalse(TrustDecider(3).decide())
    }
}

/*
 * Drives PATService through raw binder transactions: code 1 requests a token with an origin and a
 * challenge, code 2 sets the PAT state and code 3 reads it. The tests cover human devices, empty
 * input, disabled PAT and callers outside the allowlist.
 */
package pat

import android.content.Intent
import android.os.IBinder
import app.services.CryptoManager
import com.samsung.android.privateaccesstokens.components.services.PATService
import com.samsung.android.privateaccesstokens.data.Const
import com.samsung.android.privateaccesstokens.data.exception.PATServiceException
import host.Host
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import provider.ManagerProvider
import java.security.MessageDigest
import java.util.Base64
import java.util.LinkedList

class BinderServiceTest : HostTest() {
    /**
     * Creates the service through Robolectric and stops the test at once if onBind returns null.
     */
    private fun bind(): IBinder = Robolectric.buildService(PATService::class.java).create().get().onBind(Intent())!!

    private fun requestToken(binder: IBinder, challenge: String): String? =
        Host.transact(binder, 1) { writeString("https://origin.example"); writeString(challenge) }.readString()

    /**
     * Sets up the device and runs the PAT job before binding, which the token tests rely on to get
     * a token back.
     */
    private fun humanDevice(): IBinder {
        Host.setUpDevice(app)
        Host.runPatJob()
        return bind()
    }

    @Test
    fun requestTokenAnswersHumanDeviceWithToken() {
        val token = Base64.getUrlDecoder().decode(requestToken(humanDevice(), CHALLENGE))
        // 354 bytes: a 2-byte field, three 32-byte fields and a 256-byte field; the second 32-byte
        // field is the digest of the challenge.
        assertEquals(2 + 32 + 32 + 32 + 256, token.size)
        val digest = MessageDigest.getInstance("SHA-256").digest(Base64.getUrlDecoder().decode("AAIAEWlzc3Vlci5leGFtcGxl"))
        assertArrayEquals(digest, token.copyOfRange(34, 66))
        // The rate limiter keeps a list of calls per caller package, so one request leaves exactly
        // one entry for the browser.
        val calls = (CryptoManager.rateLimitInstance!!.backing as Map<*, *>)[Host.BROWSER] as LinkedList<*>
        assertEquals(1, calls.size)
    }

    @Test
    fun requestTokenAnswersEmptyForEmptyChallengeUnknownCallerOrDisabledPat() {
        val binder = humanDevice()
        assertEquals("", requestToken(binder, ""))
        ManagerProvider.getStorageManager().preferences.setInHouseBoolean(Const.InHouseSharedPrefKey.PAT_ENABLE_STATE, false)
        assertEquals("", requestToken(binder, CHALLENGE))
        ManagerProvider.getStorageManager().preferences.setInHouseBoolean(Const.InHouseSharedPrefKey.PAT_ENABLE_STATE, true)
        // Uid 10200 maps to a package the service does not accept, so the request is answered
        // empty.
        shadowOf(app.packageManager).setPackagesForUid(10200, "com.other.browser")
        ShadowBinder.setCallingUid(10200)
        assertEquals("", requestToken(binder, CHALLENGE))
        // None of the three refused requests reached the token endpoint.
        assertEquals(0, Host.server.requests.count { it.endsWith("pat/token") })
    }

    @Test
    fun patStateIsSetAndReadPerCaller() {
        Host.setUpDevice(app)
        val binder = bind()
        Host.transact(binder, 2) { writeInt(0) }
        assertEquals(0, Host.transact(binder, 3).readInt())
        Host.transact(binder, 2) { writeInt(1) }
        assertEquals(1, Host.transact(binder, 3).readInt())
    }

    @Test
    fun patStateRefusesCallerOutsideAllowlist() {
        Host.setUpDevice(app)
        shadowOf(app.packageManager).setPackagesForUid(10200, "com.other.browser")
        ShadowBinder.setCallingUid(10200)
        val binder = bind()
        // The refusal surfaces as a RuntimeException whose cause is the PATServiceException
        // carrying the reason.
        val error = assertThrows(RuntimeException::class.java) { Host.transact(binder, 3) }
        assertEquals(PATServiceException.PATCause.INVALID_CALLER, (error.cause as PATServiceException).patCause)
    }

    companion object {
        /**
         * A single challenge header; AttestationTest appends a second one to check that only the
         * first is used.
         */
        const val CHALLENGE = "PrivateToken challenge=\"AAIAEWlzc3Vlci5leGFtcGxl\", token-key=\"dG9rZW4ta2V5\", max-age=10"
    }
}

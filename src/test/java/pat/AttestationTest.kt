/*
 * Tests DvsTokenManager against the Host test server. Session tokens are attested, cached until
 * their stored expiry, and replaced after it. Failures log their TokenResult name and give an
 * empty token. Private tokens are built from the first challenge of a header.
 */
package pat

import app.pat.DvsTokenManager
import com.samsung.android.privateaccesstokens.data.Const
import core.provide
import host.Host
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemProperties
import java.net.ServerSocket
import java.security.MessageDigest
import java.util.Base64

class AttestationTest : HostTest() {
    private lateinit var manager: DvsTokenManager

    /**
     * Sets up the simulated device before each test and takes the shared manager through
     * provide().
     */
    @Before
    fun device() {
        Host.setUpDevice(app)
        manager = provide(DvsTokenManager::class.java)
    }

    /**
     * Matches the log line for a failed attestation, which ends in a TokenResult name such as
     * NO_SAK.
     */
    private fun loggedError(result: String) =
        ShadowLog.getLogsForTag("PAT").any { it.msg.endsWith("getDvsToken error: $result") }

    @Test
    fun attestationIsStoredAndReusedUntilItExpires() {
        val token = DvsTokenManager.resolveToken(manager)
        assertNotEquals("", token)
        assertEquals(token, manager.getStoredToken())
        val expiry = manager.prefs.getInHouseLong(Const.InHouseSharedPrefKey.DVS_TOKEN_TIME_STAMP)
        assertTrue(expiry > System.currentTimeMillis())
        // Clearing the recorded requests shows that the second call is answered from the stored
        // token without contacting the server.
        Host.server.requests.clear()
        assertEquals(token, DvsTokenManager.resolveToken(manager))
        assertTrue(Host.server.requests.isEmpty())
        // One millisecond in the past counts as expired, so the next call must attest again and
        // get a different token.
        manager.prefs.setInHouseLong(Const.InHouseSharedPrefKey.DVS_TOKEN_TIME_STAMP, System.currentTimeMillis() - 1)
        assertNotEquals(token, DvsTokenManager.resolveToken(manager))
    }

    @Test
    fun attestationFailuresGiveTheirResult() {
        ShadowSystemProperties.override("ro.security.keystore.keytype", "")
        assertEquals("", DvsTokenManager.resolveToken(manager))
        assertTrue(loggedError("NO_SAK"))
        assertTrue(Host.server.requests.isEmpty())
        ShadowSystemProperties.override("ro.security.keystore.keytype", "sak")
        System.setProperty("pat.server.url", Host.server.url + "unknown/")
        assertEquals("", DvsTokenManager.resolveToken(manager))
        assertTrue(loggedError("SERVER_ERROR"))
        // ServerSocket(0) picks a free port and closes it at once, so nothing listens there and
        // the request cannot connect.
        System.setProperty("pat.server.url", "http://localhost:${ServerSocket(0).use { it.localPort }}/")
        assertEquals("", DvsTokenManager.resolveToken(manager))
        assertTrue(loggedError("SOCKET_TIMEOUT"))
    }

    @Test
    fun patTokenIsComputedForFirstChallengeAndRefusedSessionIsAttestedAgain() = runBlocking {
        val header = BinderServiceTest.CHALLENGE + ", PrivateToken challenge=\"c2Vjb25k\", token-key=\"a2V5\", max-age=10"
        val first = Base64.getUrlDecoder().decode(manager.fetchPatToken(header))
        val digest = MessageDigest.getInstance("SHA-256").digest(Base64.getUrlDecoder().decode("AAIAEWlzc3Vlci5leGFtcGxl"))
        // Bytes 34 to 65 follow a 2-byte and a 32-byte field and must equal the SHA-256 of the
        // first challenge, not the second.
        assertArrayEquals(digest, first.copyOfRange(34, 66))
        val session = manager.getStoredToken()
        // After the reset the stored session is not reused: a token still comes back, the session
        // changes, and both endpoints were called.
        Host.server.reset()
        assertNotEquals("", manager.fetchPatToken(header))
        assertNotEquals(session, manager.getStoredToken())
        assertTrue(Host.server.requests.containsAll(listOf("/communicator/api/pat/token", "/dvs/api/attest")))
    }

    @Test
    fun emptyChallengeGivesEmptyTokenWithoutRequest() = runBlocking {
        assertEquals("", manager.fetchPatToken(""))
        assertTrue(Host.server.requests.isEmpty())
    }
}

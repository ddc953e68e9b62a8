/*
 * Keeps one DVS session token in StorageManager and its expiry in prefs, and uses that token to
 * obtain PAT tokens. resolveToken reuses the stored token while it is non-empty and not expired.
 * Otherwise it attests the device: it fetches a nonce, sends the certificate chain built from it,
 * and stores the returned header token and its expiry. fetchPatToken sends the stored token with a
 * challenge. When the token is missing or rejected, it clears it, re-attests through resolveToken
 * and tries again.
 */
package app.pat

import android.content.Context
import android.os.SemSystemProperties
import android.util.Log
import com.samsung.android.privateaccesstokens.data.Const
import com.samsung.android.privateaccesstokens.data.wrapper.DESharedPreferenceWrapper
import com.samsung.android.privateaccesstokens.dvsagent.dto.AttestResult
import com.samsung.android.privateaccesstokens.dvsagent.dto.AttestationResponse
import com.samsung.android.privateaccesstokens.dvsagent.dto.Authentication
import com.samsung.android.privateaccesstokens.dvsagent.dto.Nonce
import com.samsung.android.privateaccesstokens.dvsagent.dto.TokenResult
import base.BaseContextHolder
import cert.CertChainHelper
import network.DvsApi
import network.HttpClientProvider
import util.LogUtils
import app.debug.DebugConfig
import retrofit2.Response
import java.util.concurrent.TimeUnit

class DvsTokenManager : BaseContextHolder() {

    companion object {
        /**
         * Not assigned inside this class; TokenRequestCoroutine creates and stores it on first
         * use.
         */
        var instance: DvsTokenManager? = null

        fun isDebugLogEnabled(): Boolean {
            // Debug logging is on for non-ship, userdebug or eng builds, or when DebugConfig
            // enables it.
            if (SemSystemProperties.get("ro.product_ship", "") == "false" ||
                SemSystemProperties.get("ro.build.type", "") == "userdebug" ||
                SemSystemProperties.get("ro.build.type", "") == "eng" ||
                DebugConfig.isDebugEnabled
            ) {
                return true
            }
            return false
        }

        fun resolveToken(manager: DvsTokenManager): String {
            var token = ""
            // The stored timestamp is compared directly with the current clock, so the token is
            // reused up to and including that instant.
            if (manager.getStoredToken().length > 0 &&
                System.currentTimeMillis() <= manager.prefs.getInHouseLong(Const.InHouseSharedPrefKey.DVS_TOKEN_TIME_STAMP)
            ) {
                token = manager.getStoredToken()
            } else {
                if (isDebugLogEnabled()) {
                    Log.println(Log.INFO, "PAT", "RetrofitHelper: start attest device!")
                }
                val context = PatRuleHelper.getContext()
                val keyType = try {
                    SemSystemProperties.get("ro.security.keystore.keytype", "")
                } catch (e: Exception) {
                    ""
                }
                // A keystore key type without "sak" skips the network entirely and yields NO_SAK.
                val attestResult = if (!keyType.contains("sak")) {
                    AttestResult(TokenResult.NO_SAK)
                } else {
                    attest(context)
                }
                if (attestResult.isTokenGotError()) {
                    Log.println(Log.ERROR, "PAT", "RetrofitHelper: getDvsToken error: ${attestResult.tokenResult}")
                }
                // Saved even when attestation failed. The expiry is written only if a non-empty
                // token was stored, so a failed attempt leaves the old timestamp in place.
                manager.saveToken(attestResult.token)
                if (manager.getStoredToken().length > 0) {
                    manager.prefs.setInHouseLong(
                        Const.InHouseSharedPrefKey.DVS_TOKEN_TIME_STAMP,
                        attestResult.expireTime
                    )
                }
                token = manager.getStoredToken()
            }
            return token
        }

        private fun attest(context: Context): AttestResult {
            try {
                val dvsApi: DvsApi = HttpClientProvider.dvsApi()
                val deviceInfo = LogUtils.getDeviceInfo(context)
                val deviceModel = try {
                    SemSystemProperties.get("ro.product.model", "")
                } catch (e: Exception) {
                    ""
                }
                val deviceOsVersion = try {
                    SemSystemProperties.get("ro.build.version.release", "")
                } catch (e: Exception) {
                    ""
                }
                val callerPackageName = context.packageName

                Log.println(Log.INFO, "DvsAgent", "try to get nonce from $callerPackageName")
                val nonceResponse: Response<Nonce> = dvsApi.fetchNonce(
                    deviceInfo, deviceModel, deviceOsVersion, callerPackageName
                ).execute()

                if (!nonceResponse.isSuccessful) {
                    return AttestResult(TokenResult.SERVER_ERROR)
                }

                val nonce: Nonce? = nonceResponse.body()
                if (nonce == null) {
                    return AttestResult(TokenResult.NONCE_ERROR)
                }

                val authentication = Authentication()
                val certificatesList: MutableList<String> = CertChainHelper.getCertificateChain(nonce)
                // Exactly three certificates are accepted; any other count is reported as NO_SAK.
                if (certificatesList.isEmpty() || certificatesList.size != 3) {
                    return AttestResult(TokenResult.NO_SAK)
                }

                authentication.certList = certificatesList
                val keyType2 = try {
                    SemSystemProperties.get("ro.security.keystore.keytype", "")
                } catch (e: Exception) {
                    ""
                }
                // A key type containing "sakv2" is sent as SAKV2, and every other sak key type is
                // sent as SAKV1.
                authentication.certType = if (keyType2.contains("sakv2")) "SAKV2" else "SAKV1"
                authentication.nonce = nonce.nonce

                val tokenResponse: Response<AttestationResponse> = dvsApi.requestAttestation(
                    deviceInfo, deviceModel, deviceOsVersion, callerPackageName, authentication
                ).execute()

                if (!tokenResponse.isSuccessful) {
                    return AttestResult(TokenResult.ATTEST_FAIL)
                }

                // The session token comes from a response header, not the body; a missing header
                // counts as SERVER_ERROR.
                val token = tokenResponse.headers()["x-session-token"]
                if (token == null) {
                    return AttestResult(TokenResult.SERVER_ERROR)
                }

                // A missing body still yields a result, with the expiry taken from a default
                // AttestationResponse.
                val attestationResponse: AttestationResponse = tokenResponse.body() ?: AttestationResponse()
                return AttestResult(token = token, expireTime = attestationResponse.sessionLifeTime)

            } catch (e: Exception) {
                // Any exception in the exchange, not only a timeout, is logged and reported as
                // SOCKET_TIMEOUT.
                Log.println(Log.INFO, "DvsAgent", LogUtils.stackTraceToString(e))
                return AttestResult(TokenResult.SOCKET_TIMEOUT)
            }
        }
    }

    /**
     * Holds the token expiry timestamp that resolveToken reads and writes.
     */
    val prefs = DESharedPreferenceWrapper(getContext())

    fun getStoredToken(): String {
        return StorageManager.getData("dvsToken")
    }

    suspend fun fetchPatToken(challenge: String): String {
        if (challenge.length == 0) {
            if (isDebugLogEnabled()) {
                Log.println(Log.DEBUG, "PAT", "DvsTokenManager: origin challenge is empty")
            }
            return ""
        }

        // Retries stop after three attempts or once about 3 s have been spent. For example, two
        // rounds of 1.5 s each reach 3000 ms, which is not below the limit, so a third try is
        // skipped.
        val stageTime = 3L
        var elapsed = 0L
        var attempt = 0
        val maxAttempt = 3

        var response: QueryPatTokenResponse
        do {
            val start = System.currentTimeMillis()
            response = PatRuleHelper.requestChallenge(getStoredToken(), challenge)
            if (!response.isSuccess) {
                Log.println(Log.DEBUG, "PAT", "DvsTokenManager: getPatToken server error")
                // Only a missing or rejected DVS token leads to a new attestation and another try
                if (getStoredToken().length == 0 || response.codeHttp == 401 || response.patToken.length == 0) {
                    // Clearing first makes resolveToken skip its cached branch and attest again.
                    saveToken("")
                    resolveToken(this)
                } else {
                    // Other server failures are not retried; the failed response's patToken is
                    // returned.
                    break
                }
            } else {
                break
            }
            // Elapsed time covers each round's request plus any re-attestation it triggered.
            attempt++
            elapsed += System.currentTimeMillis() - start
        } while (attempt < maxAttempt && elapsed < TimeUnit.SECONDS.toMillis(stageTime))

        // After the last failed attempt, this still returns that response's patToken rather than
        // an empty string.
        return response.patToken
    }

    /**
     * Serializes writes of the shared token across callers.
     */
    @Synchronized
    fun saveToken(token: String) {
        StorageManager.storeData("dvsToken", token.toByteArray(Charsets.UTF_8))
    }
}

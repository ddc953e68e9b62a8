package network

import com.samsung.android.privateaccesstokens.dvsagent.dto.AttestationResponse
import com.samsung.android.privateaccesstokens.dvsagent.dto.Authentication
import com.samsung.android.privateaccesstokens.dvsagent.dto.Nonce
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * The device attestation server: a nonce, then the certificate chain attested with it, which the
 * server answers with the x-session-token header.
 */
interface DvsApi {
    @GET("dvs/api/nonce")
    fun fetchNonce(
        @Header("x-device-info") deviceInfo: String,
        @Header("x-app-model") model: String,
        @Header("x-os-version") osVersion: String,
        @Header("x-app-package") pkg: String,
    ): Call<Nonce>

    @POST("dvs/api/attest")
    fun requestAttestation(
        @Header("x-device-info") deviceInfo: String,
        @Header("x-app-model") model: String,
        @Header("x-os-version") osVersion: String,
        @Header("x-app-package") pkg: String,
        @Body authentication: Authentication,
    ): Call<AttestationResponse>
}

package cert

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.samsung.android.privateaccesstokens.dvsagent.dto.Nonce
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.util.Base64

object CertChainHelper {
    private const val ALIAS = "com.samsung.android.privateaccesstokens.attestation_alias"

    /**
     * Generates a keystore key attested with the nonce and returns its certificate chain, leaf
     * first, each certificate Base64; empty when the keystore gives no chain.
     */
    fun getCertificateChain(nonce: Nonce): MutableList<String> {
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        generator.initialize(
            KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setAttestationChallenge(nonce.nonce.toByteArray(Charsets.UTF_8))
                .build()
        )
        generator.generateKeyPair()
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
        return keyStore.getCertificateChain(ALIAS)?.map { Base64.getEncoder().encodeToString(it.encoded) }
            ?.toMutableList() ?: mutableListOf()
    }
}

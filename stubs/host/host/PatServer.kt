// Stand-in for the PAT and device attestation servers, on loopback (okhttp's MockWebServer). It
// issues nonces, checks an attestation (the nonce it issued, a three-certificate chain up to the
// keystore stand-in's root) and answers it with a session token and its expiry, answers
// deploy/latest with the URL of its own rule zip (made from stubs/rule.json, or from the entries a
// run puts in `files`), and computes PAT tokens from the first challenge, refusing an unknown or
// expired session token with 401.
package host

import com.google.gson.Gson
import com.samsung.android.privateaccesstokens.domain.network.ChallengeList
import com.samsung.android.privateaccesstokens.domain.network.PatToken
import com.samsung.android.privateaccesstokens.dvsagent.dto.AttestationResponse
import com.samsung.android.privateaccesstokens.dvsagent.dto.Authentication
import com.samsung.android.privateaccesstokens.dvsagent.dto.Nonce
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.bouncycastle.asn1.ASN1OctetString
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class PatServer : Dispatcher() {
    private val server = MockWebServer()
    private val gson = Gson()
    private val random = SecureRandom()
    private val signingKey = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val nonces = ConcurrentHashMap.newKeySet<String>()
    private val sessions = ConcurrentHashMap<String, Long>()

    /** Zip entries of the rule archive, by name. */
    val files = LinkedHashMap<String, ByteArray>()
    var sessionLifetimeMillis = 60 * 60 * 1000L

    /** Every request path the server answered, in order. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    val url: String get() = server.url("/").toString()

    fun start() {
        server.dispatcher = this
        server.start(java.net.InetAddress.getLoopbackAddress(), 0)
        reset()
    }

    fun reset() {
        nonces.clear()
        sessions.clear()
        requests.clear()
        files.clear()
        files["rule.json"] = File("stubs/rule.json").readBytes()
        sessionLifetimeMillis = 60 * 60 * 1000L
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        requests.add(path)
        return when (path) {
            "/dvs/api/nonce" -> json(Nonce(token().also { nonces.add(it) }))
            "/dvs/api/attest" -> attest(gson.fromJson(request.body.readUtf8(), Authentication::class.java))
            "/communicator/api/deploy/latest" -> withSession(request) {
                json(mapOf("deployId" to 1, "deployVersion" to "1",
                    "fileList" to listOf(mapOf("fileType" to "RULE", "fileUrl" to server.url("/files/rule.zip").toString()))))
            }
            "/files/rule.zip" -> MockResponse().setBody(Buffer().write(ruleZip()))
            "/communicator/api/pat/token" -> withSession(request) {
                patToken(gson.fromJson(request.body.readUtf8(), ChallengeList::class.java).challengeList.first())
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun attest(authentication: Authentication): MockResponse {
        if (!nonces.remove(authentication.nonce)) return MockResponse().setResponseCode(403)
        val factory = CertificateFactory.getInstance("X.509")
        val chain = authentication.certList.map {
            factory.generateCertificate(ByteArrayInputStream(Base64.getDecoder().decode(it))) as X509Certificate
        }
        val trusted = chain.size == 3 &&
            chain[2].encoded.contentEquals(KeystoreStandIn.ROOT_CERTIFICATE.encoded) &&
            (0..1).all { runCatching { chain[it].verify(chain[it + 1].publicKey) }.isSuccess } &&
            challengeOf(chain[0]).contentEquals(authentication.nonce.toByteArray(Charsets.UTF_8))
        if (!trusted) return MockResponse().setResponseCode(403)
        val sessionToken = token()
        val expiry = System.currentTimeMillis() + sessionLifetimeMillis
        sessions[sessionToken] = expiry
        return json(AttestationResponse(expiry)).addHeader("x-session-token", sessionToken)
    }

    private fun challengeOf(leaf: X509Certificate): ByteArray {
        val extension = leaf.getExtensionValue(KeystoreStandIn.ATTESTATION_OID) ?: return ByteArray(0)
        return ASN1OctetString.getInstance(ASN1OctetString.getInstance(extension).octets).octets
    }

    private fun withSession(request: RecordedRequest, answer: () -> MockResponse): MockResponse {
        val expiry = sessions[request.getHeader("x-session-token") ?: ""]
        return if (expiry == null || expiry < System.currentTimeMillis()) MockResponse().setResponseCode(401) else answer()
    }

    /**
     * Token type 2, a fresh nonce, the SHA-256 digests of the challenge and of the token key, and
     * the server's signature over those four as the authenticator.
     */
    private fun patToken(challenge: ChallengeList.Challenge): MockResponse {
        val decoder = Base64.getUrlDecoder()
        val sha256 = MessageDigest.getInstance("SHA-256")
        val type = byteArrayOf(0, 2)
        val nonce = ByteArray(32).also { random.nextBytes(it) }
        val challengeDigest = sha256.digest(decoder.decode(challenge.challenge))
        val tokenKeyId = sha256.digest(decoder.decode(challenge.tokenKey))
        val authenticator = Signature.getInstance("SHA256withRSA").run {
            initSign(signingKey.private)
            update(type + nonce + challengeDigest + tokenKeyId)
            sign()
        }
        val encoder = Base64.getEncoder()
        return json(PatToken().apply {
            tokenType = encoder.encodeToString(type)
            this.nonce = encoder.encodeToString(nonce)
            this.challengeDigest = encoder.encodeToString(challengeDigest)
            this.tokenKeyId = encoder.encodeToString(tokenKeyId)
            this.authenticator = encoder.encodeToString(authenticator)
        })
    }

    private fun ruleZip(): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            files.forEach { (name, content) ->
                zip.putNextEntry(ZipEntry(name))
                zip.write(content)
                zip.closeEntry()
            }
        }
        return bytes.toByteArray()
    }

    private fun token(): String = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(ByteArray(32).also { random.nextBytes(it) })

    private fun json(body: Any): MockResponse =
        MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(body))
}

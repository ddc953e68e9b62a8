/*
 * Holds an attestation token and its outcome; any outcome but ATTEST_OK counts as an error, and
 * the expiry defaults to creation time plus DVS_TOKEN_EXPIRE_TIME.
 */
package com.samsung.android.privateaccesstokens.dvsagent.dto

data class AttestResult(
        var tokenResult: TokenResult = TokenResult.ATTEST_OK,
        var token: String = "",
        var expireTime: Long = System.currentTimeMillis() + DVS_TOKEN_EXPIRE_TIME
) {
    fun isTokenGotError() = tokenResult != TokenResult.ATTEST_OK

}

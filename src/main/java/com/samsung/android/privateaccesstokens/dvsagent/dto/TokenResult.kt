package com.samsung.android.privateaccesstokens.dvsagent.dto

/**
 * How long a session token is taken to be valid when the server gives no expiry: one hour.
 */
const val DVS_TOKEN_EXPIRE_TIME: Long = 60 * 60 * 1000L

enum class TokenResult {
    ATTEST_OK,
    NO_SAK,
    SERVER_ERROR,
    NONCE_ERROR,
    ATTEST_FAIL,
    SOCKET_TIMEOUT,
}

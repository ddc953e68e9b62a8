package com.samsung.android.privateaccesstokens.dvsagent.dto

/**
 * sessionLifeTime is the time, in epoch milliseconds, until which the session token is valid.
 */
data class AttestationResponse(
    var sessionLifeTime: Long = System.currentTimeMillis() + DVS_TOKEN_EXPIRE_TIME,
)

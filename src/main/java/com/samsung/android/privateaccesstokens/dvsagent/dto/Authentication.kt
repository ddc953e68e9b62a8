package com.samsung.android.privateaccesstokens.dvsagent.dto

/**
 * The device's certificate chain (each certificate Base64, leaf first) for the server's nonce.
 */
data class Authentication(
    var certList: MutableList<String> = mutableListOf(),
    var certType: String = "",
    var nonce: String = "",
)

/*
 * Nonce from the attestation server; CertChainHelper uses its text as the attestation challenge.
 */
package com.samsung.android.privateaccesstokens.dvsagent.dto

data class Nonce(var nonce: String = "")

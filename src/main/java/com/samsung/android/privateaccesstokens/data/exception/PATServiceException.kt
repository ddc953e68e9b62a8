/*
 * Thrown when a service call is refused; patCause tells why and supplies the message.
 */
package com.samsung.android.privateaccesstokens.data.exception

class PATServiceException(val patCause: PATCause) : Exception(patCause.message) {
    enum class PATCause(val message: String) {
        INVALID_CALLER("the caller is not allowed"),
    }
}

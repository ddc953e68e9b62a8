/*
 * Thrown for a rule that cannot be used; the message is the cause's text, and patCause names which
 * check failed.
 */
package com.samsung.android.privateaccesstokens.data.exception

class PATRuleException(val patCause: PATRuleCause) : Exception(patCause.message) {
    enum class PATRuleCause(val message: String) {
        NO_RULE("no rule is loaded"),
        EMPTY_SCORING("the rule has no scoring items"),
        EMPTY_SETTING("the rule has no settings"),
    }
}

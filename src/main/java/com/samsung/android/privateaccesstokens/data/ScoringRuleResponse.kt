package com.samsung.android.privateaccesstokens.data

/**
 * A versioned list of scoring rule items, with no setting list.
 */
data class ScoringRuleResponse(
    var version: String,
    var data: List<ScoringRuleItem>
)

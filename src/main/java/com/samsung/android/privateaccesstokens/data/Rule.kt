/*
 * A parsed rule set: version, scoring rule items, setting rule items.
 */
package com.samsung.android.privateaccesstokens.data

data class Rule(
    var version: String,
    var data: List<ScoringRuleItem>,
    var setting: List<SettingRuleItem>
)

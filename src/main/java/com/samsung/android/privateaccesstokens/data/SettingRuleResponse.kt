/*
 * Pairs a version string with the list of setting items it carries.
 */
package com.samsung.android.privateaccesstokens.data

data class SettingRuleResponse(
    var version: String,
    var setting: List<SettingRuleItem>
)

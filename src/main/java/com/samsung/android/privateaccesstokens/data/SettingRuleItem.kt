/*
 * Holds one setting as a name and its value, both kept as strings.
 */
package com.samsung.android.privateaccesstokens.data

data class SettingRuleItem(
    var name: String,
    var value: String
)

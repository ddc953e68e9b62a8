/*
 * One scoring rule: name, unit and score entries as untyped maps.
 */
package com.samsung.android.privateaccesstokens.data

data class ScoringRuleItem(
    var name: String,
    var unit: String,
    var score: List<Map<String, Any?>>
) {

}

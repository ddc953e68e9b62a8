/*
 * Converts name/value rule items into typed settings, assigning each known short name to its
 * field; unknown names leave the defaults unchanged.
 */
package com.samsung.android.privateaccesstokens.data.setting

import com.samsung.android.privateaccesstokens.data.SettingRuleItem

data class PATSettings(
    var thresholdValue: Int = 0,
    var killSwitch: Boolean = false,
    var policyUpdateEpoch: Float = 0f,
    var decisionEpoch: Float = 0f,
    var forceSetHuman: Boolean = false
) {
    companion object {
        fun makeFromRuleList(ruleList: List<SettingRuleItem>): PATSettings {
            return PATSettings().makeFromRuleList(ruleList)
        }
    }

    /**
     * Mutates and returns this instance: a repeated name keeps its last value, and a non-numeric
     * value for a number field throws.
     */
    fun makeFromRuleList(ruleList: List<SettingRuleItem>): PATSettings {

        for (item in ruleList) {
            // Flags turn true only for exactly "1"; "true" gives false.
            when(item.name) {
                "DE" -> this.decisionEpoch = item.value.toFloat()
                "KS" -> this.killSwitch = item.value == "1"
                "TV" -> this.thresholdValue = item.value.toInt()
                "FSH" -> this.forceSetHuman = item.value == "1"
                "PUE" -> this.policyUpdateEpoch = item.value.toFloat()
            }
        }

        return this
    }
}

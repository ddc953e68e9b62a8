package app.pat

import base.BaseContextHolder
import com.samsung.android.privateaccesstokens.data.Const
import com.samsung.android.privateaccesstokens.data.Rule
import com.samsung.android.privateaccesstokens.data.ScoringRuleItem
import com.samsung.android.privateaccesstokens.data.SettingRuleItem
import com.samsung.android.privateaccesstokens.data.wrapper.DESharedPreferenceWrapper
import core.provide

/**
 * Developer mode: replaces the fetched rule with a fixed one when the preference asks for it.
 */
class DevModeManager : BaseContextHolder() {
    companion object {
        var instance: DevModeManager? = null

        val useMockRule: Boolean
            get() = provide(DevModeManager::class.java).preferences
                .getInHouseBoolean(Const.InHouseSharedPrefKey.DEV_MODE_USE_MOCK_SCORING_RULE)

        /**
         * Scores a registered biometric only; any positive score counts as human.
         */
        val mockRule = Rule(
            "mock",
            listOf(ScoringRuleItem(Const.Scoring.BIOMETRIC_REGISTRATION_TAG, "", listOf(mapOf("positive" to 1, "negative" to 0)))),
            listOf(
                SettingRuleItem(Const.Setting.BOT_SCORE_THRESHOLD_TAG, "0"),
                SettingRuleItem(Const.Setting.DECISION_EPOCH_TAG, "24"),
            ),
        )
    }

    val preferences = DESharedPreferenceWrapper(context)
}

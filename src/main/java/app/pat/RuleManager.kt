/*
 * Fetches a Rule, either the development mock or one loaded with a token from DvsTokenManager, and
 * keeps it with the settings built from it in companion state shared by all instances.
 * loadSettings reads that state, so it reflects the last fetchRule call. A missing or empty rule
 * part yields fixed default settings instead of an error.
 */
package app.pat

import android.util.Log
import base.BaseContextHolder
import com.samsung.android.privateaccesstokens.data.Rule
import com.samsung.android.privateaccesstokens.data.exception.PATRuleException
import com.samsung.android.privateaccesstokens.data.setting.PATSettings

class RuleManager: BaseContextHolder() {

    companion object {
        private const val TAG = "PAT"

        /**
         * Written only by fetchRule and read by loadSettings.
         */
        private var rule: Rule? = null
        private var settings: PATSettings? = null

        var instance: RuleManager? = null

        @JvmStatic
        fun loadSettings(): PATSettings {
            try {
                // The checks run in order, so a missing rule is reported as NO_RULE before the
                // scoring data or settings list is examined.
                rule ?: throw PATRuleException(PATRuleException.PATRuleCause.NO_RULE)
                rule?.let {
                    if (it.data.isEmpty()) {
                        throw PATRuleException(PATRuleException.PATRuleCause.EMPTY_SCORING)
                    }
                }
                rule?.let{

                    if (it.setting.isEmpty()){

                        throw PATRuleException(PATRuleException.PATRuleCause.EMPTY_SETTING)
                    }
                }
                settings ?: throw PATRuleException(PATRuleException.PATRuleCause.EMPTY_SETTING)
                return settings!!


            }catch (e:Exception){
                Log.i(TAG, "patRuleException $e.message")
                // Every exception thrown above ends here, so callers always receive settings and
                // never see a failure.
                return PATSettings(0, false, 168.0F, 24.0F, false)
            }
        }
    }

    suspend fun fetchRule(forceUpdate:Boolean): Rule? {
        // With the mock enabled, no token is resolved and no rule is loaded.
        when(DevModeManager.useMockRule) {
            true -> {
                rule = DevModeManager.mockRule
            }
            else -> {
                // Creates the shared DvsTokenManager on first use so resolveToken has an instance
                // to work with.
                if (DvsTokenManager.instance == null) {
                    DvsTokenManager.instance = DvsTokenManager()
                }
                val token = DvsTokenManager.resolveToken(DvsTokenManager.instance as DvsTokenManager)
                rule = PatRuleHelper.loadRule(
                    token,
                    forceUpdate
                )
            }
        }
        // Settings are rebuilt only when a rule was obtained; a null result leaves the earlier
        // settings in place.
        rule?.let {
            settings = PATSettings.makeFromRuleList(it.setting)
        }

        return rule
    }
}

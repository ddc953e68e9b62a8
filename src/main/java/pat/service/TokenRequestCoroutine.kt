package pat.service

import android.util.Log
import com.samsung.android.privateaccesstokens.data.Const
import analytics.ScoringRuleList
import event.EventId
import event.ScreenId
import app.pat.DvsTokenManager
import app.pat.RuleManager
import provider.ManagerProvider
import scoring.ScoringEngine

/**
 * Runs the scoring rules and, only when the device is judged human, fetches a PAT token for the
 * challenge into tokenHolder.value.
 */
class TokenRequestCoroutine(
    // Receives the PAT token obtained for the challenge
    private val tokenHolder: ValueHolder,
    private val challenge: String,
    private val originUrl: String
) {
    suspend operator fun invoke() {
        val engine = ScoringEngine.instance ?: ScoringEngine().also { ScoringEngine.instance = it }
        engine.loadRules(false)

        // A failing rule marks the device as not human; otherwise the total score decides
        var isHuman = RuleManager.loadSettings().forceSetHuman
        // When forceSetHuman is set, scoring is skipped and the device counts as human.
        if (!isHuman && engine.getRules().all { it.decide() }) {
            val settings = RuleManager.loadSettings()
            val score = engine.getScore()
            Log.println(Log.INFO, "PAT", ScoringEngine::class.java.simpleName + ": PSS return value $score - ${settings.thresholdValue}")
            ScoringRuleList.sendLog(ScreenId.DEVELOP_SCREEN, EventId.TOTAL_SCORE_VALUE, score.toString(), score.toLong())
            // The score must be strictly above the threshold; a score equal to it counts as not
            // human.
            isHuman = score > settings.thresholdValue
        }

        val storage = ManagerProvider.getStorageManager()
        storage.preferences.setInHouseBoolean(Const.InHouseSharedPrefKey.PAT_IS_HUMAN, isHuman)
        // The decision is read back from the stored preference, so this check follows what was
        // persisted.
        if (!storage.preferences.getInHouseBoolean(Const.InHouseSharedPrefKey.PAT_IS_HUMAN)) {
            if (DvsTokenManager.isDebugLogEnabled()) {
                Log.println(Log.DEBUG, "PAT", "PATService: device is not human")
                return
            }
            return
        }

        val token = (DvsTokenManager.instance ?: DvsTokenManager().also { DvsTokenManager.instance = it })
            .fetchPatToken(challenge)
        tokenHolder.value = token

        // Empty string means no token was obtained.
        if (tokenHolder.value != "" && DvsTokenManager.isDebugLogEnabled()) {
            Log.println(Log.DEBUG, "PAT", "PATService: $originUrl got token ")
        }
    }
}

package scoring

import android.util.Log
import app.pat.RuleManager
import app.score.AccountScoring
import app.score.BaseScoring
import app.score.BatteryScoring
import app.score.BiometricScoring
import app.score.CallRateScoring
import app.score.DeviceLockScoring
import app.score.RequestCountScoring
import app.verify.PlatformSignedAppDecider
import app.verify.ScoringRule
import app.verify.TrustDecider
import com.samsung.android.privateaccesstokens.data.Const
import provider.ManagerProvider

/**
 * Builds the scorings of the current rule and decides whether the device is used by a human.
 */
class ScoringEngine {
    companion object {
        var instance: ScoringEngine? = null
    }

    private var scorings: List<BaseScoring> = emptyList()

    suspend fun loadRules(forceUpdate: Boolean) {
        val ruleManager = RuleManager.instance ?: RuleManager().also { RuleManager.instance = it }
        val rule = ruleManager.fetchRule(forceUpdate)
        scorings = rule?.data.orEmpty().mapNotNull { item ->
            when (item.name) {
                Const.Scoring.BIOMETRIC_REGISTRATION_TAG -> BiometricScoring()
                Const.Scoring.SAMSUNG_ACCOUNT_VALIDATION_TAG -> AccountScoring()
                Const.Scoring.PHONE_UNLOCK_DURATION_TAG -> DeviceLockScoring()
                Const.Scoring.BATTERY_CHARGING_DURATION_TAG -> BatteryScoring()
                Const.Scoring.NUMBER_OF_ATTEST_REQUEST_TAG -> RequestCountScoring()
                Const.Scoring.NUMBER_OF_ATTEST_REQUEST_LIMIT_TAG -> CallRateScoring()
                else -> null
            }?.apply { load(item) }
        }
    }

    /**
     * The deciders that must all pass before the score counts: a platform-signed caller, a valid
     * IMEI, no warranty bit with a locked bootloader, and an attested device.
     */
    fun getRules(): List<ScoringRule> =
        listOf(PlatformSignedAppDecider(), TrustDecider(1), TrustDecider(2), TrustDecider(3))

    fun getScore(): Int = scorings.sumOf { it.score() }

    /**
     * The periodic evaluation: stores as PAT_IS_HUMAN whether forceSetHuman is set, or every
     * decider passes and the score is above the threshold.
     */
    suspend fun score(isFirstPeriodicRun: Boolean) {
        Log.println(Log.INFO, "PAT", "ScoringEngine: periodic scoring, isFirstPeriodicRun=$isFirstPeriodicRun")
        loadRules(false)
        val settings = RuleManager.loadSettings()
        val isHuman = settings.forceSetHuman ||
            (getRules().all { it.decide() } && getScore() > settings.thresholdValue)
        ManagerProvider.getStorageManager().preferences
            .setInHouseBoolean(Const.InHouseSharedPrefKey.PAT_IS_HUMAN, isHuman)
    }
}

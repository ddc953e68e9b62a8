/*
 * Holds the fixed values the app shares: short tags naming setting and scoring rule entries,
 * system property names, a token key, allowed package names, and typed preference keys. Each
 * preference key pairs a storage key string with a default value. The two StringDef annotations
 * let lint limit annotated String values to their tag sets. The preference keys also support
 * lookup from a stored key string back to its definition.
 */
package com.samsung.android.privateaccesstokens.data

import androidx.annotation.StringDef

object Const {
    const val SAMSUNG_ACCOUNT_PACKAGE_NAME = "com.osp.app.signin"

    object Setting {
        const val KILL_SWITCH_TAG = "KS"
        const val FORCE_SET_HUMAN_TAG = "FSH"
        const val BOT_SCORE_THRESHOLD_TAG = "TV"
        const val DECISION_EPOCH_TAG = "DE"
        const val POLICY_UPDATE_EPOCH_TAG = "PUE"
    }

    /**
     * SOURCE retention keeps this annotation out of the compiled classes, so it only feeds lint
     * checks on String parameters or fields that carry it.
     */
    @Retention(AnnotationRetention.SOURCE)
    @StringDef(
        Setting.KILL_SWITCH_TAG,
        Setting.FORCE_SET_HUMAN_TAG,
        Setting.BOT_SCORE_THRESHOLD_TAG,
        Setting.DECISION_EPOCH_TAG,
        Setting.POLICY_UPDATE_EPOCH_TAG
    )
    annotation class SettingRuleName

    object Scoring {
        const val BIOMETRIC_REGISTRATION_TAG = "BRS"
        const val SAMSUNG_ACCOUNT_VALIDATION_TAG = "SAV"
        const val PHONE_UNLOCK_DURATION_TAG = "PUD"
        const val BATTERY_CHARGING_DURATION_TAG = "BCD"
        const val NUMBER_OF_ATTEST_REQUEST_TAG = "NAR"
        const val NUMBER_OF_ATTEST_REQUEST_LIMIT_TAG = "NARL"
    }

    @Retention(AnnotationRetention.SOURCE)
    @StringDef(
        Scoring.BIOMETRIC_REGISTRATION_TAG,
        Scoring.SAMSUNG_ACCOUNT_VALIDATION_TAG,
        Scoring.PHONE_UNLOCK_DURATION_TAG,
        Scoring.BATTERY_CHARGING_DURATION_TAG,
        Scoring.NUMBER_OF_ATTEST_REQUEST_TAG,
        Scoring.NUMBER_OF_ATTEST_REQUEST_LIMIT_TAG,
    )
    annotation class ScoringRuleName

    object FeatureTag {
        const val SYSTEM_PROPERTIES_RO_PRODUCT_SHIP = "ro.product_ship"
        const val SYSTEM_PROPERTIES_RO_KNOX_WARRANTY_BIT = "ro.boot.warranty_bit"
        const val SYSTEM_PROPERTIES_RO_BUILD_TYPE = "ro.build.type"
        const val SYSTEM_PROPERTIES_RO_BOOT_FLASH_UNLOCKED = "ro.boot.flash.locked"
    }

    object DvsToken {
        const val DVS_TOKEN_KEY = "dvsToken"
    }

    /**
     * T is inferred from the default, so a default of -1L gives InHouseSharedPrefKey<Long> and a
     * default of true gives InHouseSharedPrefKey<Boolean>.
     */
    data class InHouseSharedPrefKey<T>(val key: String, val default: T) {
        companion object {
            val PAT_RULE_FILE_PATH = InHouseSharedPrefKey(
                "IN_HOUSE_SHARED_PAT_PREF_RULE_FILE_PATH",
                "",
            )
            val UNLOCK_SCREEN_TIME_STAMP = InHouseSharedPrefKey(
                "IN_HOUSE_SHARED_PREF_UNLOCK_SCREEN_TIME_STAMP",
                -1L,
            )
            val DVS_TOKEN_TIME_STAMP = InHouseSharedPrefKey(
                "IN_HOUSE_SHARED_PREF_DVS_TOKEN_TIME_STAMP",
                -1L,
            )

            val PAT_ENABLE_STATE = InHouseSharedPrefKey(
                "IN_HOUSE_SHARED_PREF_PAT_ENABLE_STATE",
                true
            )

            val PAT_ENABLE_PACKAGES = InHouseSharedPrefKey(
                "IN_HOUSE_SHARED_PREF_PAT_ENABLE_PACKAGES",
                ""
            )

            val DEV_MODE_USE_MOCK_SCORING_RULE = InHouseSharedPrefKey(
                "IN_HOUSE_SHARED_PREF_DEV_MODE_USE_MOCK_SCORING_RULE",
                false
            )

            /**
             * PatJobService.onScoringCompleted reads this key with getInHouseBoolean and logs the
             * decision the scoring stored under it.
             */
            val PAT_IS_HUMAN = InHouseSharedPrefKey(
                "IN_HOUSE_SHARED_PREF_PAT_IS_HUMAN",
                false
            )

            /**
             * Lookup covers only the five keys listed here, mapped by their key strings, so
             * PAT_RULE_FILE_PATH and DVS_TOKEN_TIME_STAMP are not in the map.
             */
            private val keyMap = listOf(
                UNLOCK_SCREEN_TIME_STAMP,
                PAT_ENABLE_STATE,
                PAT_ENABLE_PACKAGES,
                DEV_MODE_USE_MOCK_SCORING_RULE,
                PAT_IS_HUMAN
            ).associateBy { it.key }

            /**
             * Returns null for any key string that is not in keyMap.
             */
            fun getByKey(key: String): InHouseSharedPrefKey<*>? = keyMap[key]

        }
    }

    object AllowPackageList {
        const val PAT_PACKAGE = "com.samsung.android.privateaccesstokens"
        const val SAMSUNG_BROWSER = "com.sec.android.app.sbrowser"
        const val SAMSUNG_BROWSER_BETA = "com.sec.android.app.sbrowser.beta"
    }
}

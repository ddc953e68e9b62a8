/*
 * Fetches, caches and parses private access token rules, and exchanges token challenges for a
 * token through an HTTP API service. loadRule either downloads through downloadRuleFile, reuses
 * the cached rules result, or falls back to the file path last saved in preferences. It then
 * parses the first stored file with Gson and returns a fixed default rule when nothing usable is
 * found. downloadRuleFile sends device details, follows the returned file URL to a zip archive and
 * stores each entry whose name passes isEntryInsideBase.
 */
package app.pat

import android.content.Context
import android.os.SemSystemProperties
import android.text.TextUtils
import android.util.Log
import app.debug.DebugConfig
import app.services.ContextManager
import app.services.DeviceConfigManager
import com.google.gson.Gson
import com.samsung.android.privateaccesstokens.data.Const
import com.samsung.android.privateaccesstokens.data.Rule
import com.samsung.android.privateaccesstokens.domain.network.ChallengeList
import com.samsung.android.privateaccesstokens.domain.network.RuleRequest
import core.provide
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import java.util.zip.ZipInputStream
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import provider.ManagerProvider
import util.LogUtils

object PatRuleHelper {
    @JvmField
    val httpClient: OkHttpClient
    /**
     * Both lazies take initializers supplied from elsewhere, so the Gson instance and the API
     * service are built on first use and then shared by every call here.
     */
    private val gsonLazy = lazy(GsonProvider.SECONDARY_GSON)
    private val apiServiceLazy = lazy(PatApiFactory.INSTANCE)
    /**
     * Last rule result shared across loadRule calls; null until the first load, then replaced by
     * each download or by the preference fallback.
     */
    private var rules: RuleUpdateResult? = null

    init {
        val builder = OkHttpClient.Builder().apply {
            // Full request and response bodies are logged only when the build is not marked as
            // shipped, is a userdebug or eng build, or debugging is enabled in DebugConfig.
            if (SemSystemProperties.get("ro.product_ship", "") == "false" ||
                SemSystemProperties.get("ro.build.type", "") == "userdebug" ||
                SemSystemProperties.get("ro.build.type", "") == "eng" || DebugConfig.isDebugEnabled
            ) {
                addInterceptor(
                    HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BODY },
                )
            }
            // Reading, connecting and writing are each capped at three seconds.
            readTimeout(3L, TimeUnit.SECONDS)
            connectTimeout(3L, TimeUnit.SECONDS)
            writeTimeout(3L, TimeUnit.SECONDS)
        }
        httpClient = builder.build()
    }

    fun getContext(): Context {
        return (ContextManager.getInstance() as ContextManager).getContext()
    }

    /**
     * Accepts a zip entry name only if it is relative and no segment, split on either slash,
     * equals ".."; for example rules/a.json passes, while /a.json, rules/../a.json and an empty
     * name fail, and a..b passes because that segment is not exactly "..".
     */
    private fun isEntryInsideBase(name: String): Boolean {
        if (name.isEmpty() || name.startsWith("/") || name.startsWith("\\")) {
            return false
        }
        return name.split('/', '\\').none { it == ".." }
    }

    /**
     * An empty session token or any exception yields QueryPatTokenResponse(false, "", 0), and the
     * empty-token case makes no network call.
     */
    suspend fun requestChallenge(
        sessionToken: String,
        challenge: String,
    ) = try {
        if (sessionToken.isNotEmpty()) {
            // Non-greedy groups let several challenges in one string match in turn; for
            // PrivateToken challenge="abc", token-key="k1", max-age=10 the loop adds
            // Challenge("abc", "k1") to the request body and a map with maxAge 10 that is only
            // logged.
            val challengeRegex =
                Pattern.compile("""PrivateToken challenge="(.*?)", token-key="(.*?)", max-age=(\d+)""")
            val matches = challengeRegex.matcher(challenge)

            val challengeList = arrayListOf<Map<String, String>>()
            val requestBody = ChallengeList()

            while (matches.find()) {
                val tokenChallenge = matches.group(1)
                val tokenKey = matches.group(2)
                val maxAge = matches.group(3)

                val map = mapOf("privateTokenChallenge" to tokenChallenge, "tokenKey" to tokenKey, "maxAge" to maxAge)
                requestBody.challengeList.add(ChallengeList.Challenge(tokenChallenge, tokenKey))
                challengeList.add(map)
            }
            Log.println(Log.DEBUG, "PAT", "RetrofitHelper: $challengeList")

            val patApiService = apiServiceLazy.value as PatApiService
            val packageName = getContext().packageName
            val response = patApiService.requestPatToken(sessionToken, packageName, requestBody)
            // A missing body gives an empty token string, while the success flag and HTTP code
            // still come from the response.
            QueryPatTokenResponse(
                response.isSuccessful,
                response.body()?.toBase64Url() ?: "",
                response.code(),
            )
        } else {
            QueryPatTokenResponse(false, "", 0)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        Log.println(Log.DEBUG, "PAT", "RetrofitHelper: $e")
        QueryPatTokenResponse(false, "", 0)
    }

    suspend fun loadRule(sessionToken: String, isNeedUpdate: Boolean): Rule {
        val storage = ManagerProvider.getStorageManager()
        val rulePath = storage.preferences.getInHouseString(
            Const.InHouseSharedPrefKey.PAT_RULE_FILE_PATH,
        )
        // A requested update replaces the cache even when the download failed, so this call then
        // returns the default rule.
        if (isNeedUpdate) {
            rules = downloadRuleFile(sessionToken)
        } else {
            // Without an update, a cached successful result is reused; otherwise the last stored
            // file path is tried.
            if ((rules != null && !rules!!.isSuccess) || rules == null) {
                if (!TextUtils.isEmpty(rulePath)) {
                    rules = RuleUpdateResult(arrayListOf(rulePath), true)
                }
            }
        }

        val currentRules = rules
        if (currentRules != null) {
            var rule: Rule? = null
            if (currentRules.isSuccess) {
                try {
                    // Only the first stored file name is read and parsed into a Rule.
                    val fileName = currentRules.fileNames[0]
                    val fileData = StorageManager.getData(fileName as String)
                    rule = (gsonLazy.value as Gson).fromJson(fileData, Rule::class.java)
                } catch (e: Exception) {
                    // an unreadable rule file falls back to the default rule
                }
            }
            if (rule != null) {
                return rule
            }
        }

        // Returned when no cached or stored rule can be read: this fixed version with two empty
        // lists.
        val defaultRuleVersion = "202404031113"
        return Rule(
            defaultRuleVersion,
            emptyList(),
            emptyList(),
        )
    }

    /**
     * Starts from an empty failed result and marks success only once an entry is stored, so an
     * empty token, a missing file URL or an early exception all return a failed result.
     */
    suspend fun downloadRuleFile(sessionToken: String): RuleUpdateResult {
        val updateResult = RuleUpdateResult(arrayListOf<String>(), false)
        try {
            if (sessionToken.isNotEmpty()) {
                val version = LogUtils.getAppVersion(getContext())
                val model =
                    try {
                        SemSystemProperties.get("ro.product.model", "")
                    } catch (e: Exception) {
                        ""
                    }
                val osVersionString =
                    try {
                        SemSystemProperties.get("ro.build.version.release", "")
                    } catch (e: Exception) {
                        ""
                    }
                val ruleRequest =
                    RuleRequest().apply {
                        deviceInfo.modelName = model
                        // A release string that is not a plain integer, such as 14.1 or an empty
                        // string, is sent as 15.
                        deviceInfo.osVersion = osVersionString.toIntOrNull() ?: 15
                        deviceInfo.countryCode = provide(DeviceConfigManager::class.java).getCountryCode()
                        deviceInfo.oneUiVersion = provide(DeviceConfigManager::class.java).getOneUiCoreVersion()
                    }
                val packageName = getContext().packageName

                val patApiService = apiServiceLazy.value as PatApiService

                val response = patApiService.fetchLatestRule(version, model, osVersionString, sessionToken, packageName, ruleRequest)
                val fileUrl = response.fileURL ?: return updateResult

                val responseBody = patApiService.downloadRuleArchive(fileUrl)
                responseBody.use { body ->
                    ZipInputStream(body.byteStream()).use { zipInputStream ->
                        var zipEntry = zipInputStream.nextEntry
                        while (zipEntry != null) {
                            // Directories and names rejected by isEntryInsideBase are skipped
                            // without stopping the loop.
                            if (!zipEntry.isDirectory && isEntryInsideBase(zipEntry.name)) {
                                Log.println(Log.DEBUG, "PAT", zipEntry.name)
                                // readAllBytes stops at the end of the current entry, so each
                                // stored file holds only that entry's bytes.
                                val bytes = zipInputStream.readAllBytes()
                                val storageManager = ManagerProvider.getStorageManager()
                                StorageManager.storeData(zipEntry.name, bytes)

                                Log.println(Log.INFO, "PAT", "RetrofitHelper: file unzip and encrypt complete")
                                updateResult.apply {
                                    isSuccess = true
                                    fileNames.add(zipEntry.name)
                                }

                                // The preference is overwritten for each stored entry, so after
                                // the loop it holds the last accepted entry name, which loadRule
                                // uses when no successful result is cached.
                                storageManager.preferences.setInHouseString(
                                    Const.InHouseSharedPrefKey.PAT_RULE_FILE_PATH,
                                    zipEntry.name,
                                )
                            }
                            zipEntry = zipInputStream.nextEntry
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Failures are only printed; entries stored before the failure remain in the returned
            // result and in preferences.
            e.printStackTrace()
        }
        return updateResult
    }
}

package com.samsung.android.privateaccesstokens.components.services.jobs

import scoring.ScoringEngine
import app.pat.JobServiceHelper
import app.pat.RuleManager
import android.annotation.SuppressLint
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.ComponentName
import android.util.Log
import com.samsung.android.privateaccesstokens.data.Const
import com.samsung.android.privateaccesstokens.data.setting.PATSettings
import core.ServiceHolder
import core.provide
import pat.job.JobId
import pat.job.PatJobCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import provider.ManagerProvider
import java.util.concurrent.TimeUnit

@SuppressLint("SpecifyJobSchedulerIdRange")
class PatJobService : JobService() {
    companion object {
        /**
         * Process-wide flag, so only the first job run after the process starts fetches rules and
         * may reschedule.
         */
        var firstRunPending: Boolean = true
    }
    val logTag = "PatJobService"

    lateinit var scoringEngine: ScoringEngine

    /**
     * Returns false only when the kill switch is on, after the periodic job has been stopped.
     */
    suspend fun scheduleJobIfNeeded(): Boolean {
        val ruleManager: RuleManager = RuleManager.instance ?: RuleManager().also { RuleManager.instance = it }
        // Settings as they were before the forced rule fetch
        val oldSettings: PATSettings = RuleManager.loadSettings()
        // Must come after the oldSettings load, or a decisionEpoch change could not be detected.
        ruleManager.fetchRule(forceUpdate = true)

        val newSettings = RuleManager.loadSettings()

        // The kill switch cancels the job.
        if (newSettings.killSwitch) {
            JobServiceHelper.cancelScheduledPatJobs(this)
            return false
        }

        // Schedule if decision epoch changed
        if (newSettings.decisionEpoch != oldSettings.decisionEpoch) {
            // The period is decisionEpoch in hours; for example, 24 gives 86,400,000 ms.
            JobServiceHelper.scheduleJob(
                context = this,
                jobInfo = JobInfo.Builder(
                    JobId.PAT_JOB_ID.jobId,
                    ComponentName(this, PatJobService::class.java)
                )
                    .setRequiresDeviceIdle(false)
                    .setPersisted(true)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(
                        TimeUnit.HOURS.toMillis(newSettings.decisionEpoch.toLong())
                    )
                    .build()
            )
        }
        return true
    }

    suspend fun runPeriodicScoring(): Boolean {
        // True only on the first run after the process starts, before firstRunPending is cleared.
        val isFirstPeriodicRun = firstRunPending
        if (firstRunPending) {
            val successful = scheduleJobIfNeeded()
            // Cleared even when scheduling returned false, so later runs skip the fetch and go
            // straight to scoring.
            firstRunPending = false
            if (!successful) {
                return false
            }
        }

        scoringEngine.score(isFirstPeriodicRun)
        return true
    }

    /**
     * Reports the decision the scoring just stored.
     */
    fun onScoringCompleted() {
        val isHuman = ManagerProvider.getStorageManager().preferences
            .getInHouseBoolean(Const.InHouseSharedPrefKey.PAT_IS_HUMAN)
        Log.i("PAT", "$logTag: scoring completed, isHuman=$isHuman")
    }

    override fun onCreate() {
        Log.i("PAT", "$logTag: onCreate")
        ServiceHolder.instance.service = this
        scoringEngine = provide(ScoringEngine::class.java)
        super.onCreate()
    }

    override fun onDestroy() {
        Log.i("PAT", "$logTag: onDestroy")
        ServiceHolder.instance.service = null
        super.onDestroy()
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        Log.i("PAT", "$logTag: onStartJob")
        // Work runs on an IO thread. PatJobCoroutine calls jobFinished whatever the result and
        // never asks for a retry.
        CoroutineScope(Dispatchers.IO).launch {
            PatJobCoroutine(this@PatJobService, params)()
        }
        return true // Returning true means the job is still running.
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        Log.i("PAT", "$logTag: onStopJob")
        return true // Returning true means reschedule the job.
    }
}

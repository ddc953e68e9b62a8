package com.samsung.android.privateaccesstokens.components.services.jobs

import scoring.ScoringEngine
import app.pat.JobServiceHelper
import domain.PatRuleManager
import android.annotation.SuppressLint
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.ComponentName
import android.util.Log
import com.samsung.android.privateaccesstokens.data.setting.PATSettings
import registry.ServiceRegistry
import pat.job.JobId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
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
    private val logTag = "PatJobService"

    lateinit var mScoringSystem: ScoringEngine

    /**
     * Returns false only when the kill switch is on, after the periodic job has been stopped.
     */
    private suspend fun scheduleJobIfNeeded(): Boolean {
        val ruleManager: PatRuleManager = PatRuleManager.instance ?: run {
            val new_rule_manager = PatRuleManager()
            PatRuleManager.instance = new_rule_manager

            new_rule_manager
        }
        // Settings as they were before the forced rule fetch
        val old_setting: PATSettings = ruleManager.loadSettings()
        // Must come after the old_setting load, or a decisionEpoch change could not be detected.
        ruleManager.fetchRule(isForce = true)

        val new_setting = ruleManager.loadSettings()

        // 1. killSwitch가 켜져 있으면 job 취소
        if (new_setting.killSwitch) {
            JobServiceHelper.stopJobs(context = this, jobId = JobId.PAT_JOB_ID)
            return false
        }

        // 3. Schedule if decision epoch changed
        if (new_setting.decisionEpoch != old_setting.decisionEpoch) {
            // The period is decisionEpoch in hours; for example, 24 gives 86,400,000 ms.
            JobServiceHelper.scheduleJob(
                context = this,
                jobInfo = JobInfo.Builder(
                    JobId.PAT_JOB_ID.id,
                    ComponentName(this, PatJobService::class.java)
                )
                    .setRequiresDeviceIdle(false)
                    .setPersisted(true)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(
                        TimeUnit.HOURS.toMillis(new_setting.decisionEpoch.toLong())
                    )
                    .build()
            )
        }
        return true
    }

    private suspend fun runPeriodicScoring(): Boolean {
        // True only when an earlier run already cleared firstRunPending, so the first run passes
        // false to score.
        var isFirstPeriodicRun = !firstRunPending
        if (firstRunPending) {
            val successful = scheduleJobIfNeeded()
            // Cleared even when scheduling returned false, so later runs skip the fetch and go
            // straight to scoring.
            firstRunPending = false
            if (!successful) {
                return false
            }
        }

        mScoringSystem.score(isFirstPeriodicRun)
        return true
    }

    override fun onCreate() {
        Log.i("PAT", "$logTag: onCreate")
        ServiceRegistry.instance.service = this
        mScoringSystem = ScoringEngine.getInstance()
        super.onCreate()
    }

    override fun onDestroy() {
        Log.i("PAT", "$logTag: onDestroy")
        ServiceRegistry.instance.service = null
        super.onDestroy()
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        Log.i("PAT", "$logTag: onStartJob")
        // Work runs on an IO thread. jobFinished is called whatever the result and never asks for
        // a retry.
        CoroutineScope(Dispatchers.IO).launch {
            runPeriodicScoring()
            jobFinished(params, false)
        }
        return true // Returning true means the job is still running.
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        Log.i("PAT", "$logTag: onStopJob")
        return true // Returning true means reschedule the job.
    }
}

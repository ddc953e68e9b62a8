/*
 * Runs one pass of the PAT job. Periodic scoring always runs first, before the kill switch is
 * checked. If the switch is on, scheduled PAT jobs are cancelled and the job ends early. Otherwise
 * a completed scoring pass triggers onScoringCompleted. Either path calls jobFinished once,
 * without rescheduling.
 */
package pat.job

import android.app.job.JobParameters
import android.util.Log
import app.pat.JobServiceHelper
import app.pat.RuleManager
import com.samsung.android.privateaccesstokens.components.services.jobs.PatJobService

class PatJobCoroutine(
    private val service: PatJobService,
    private val params: JobParameters?
) {
    suspend operator fun invoke() {
        val scoringDone = service.runPeriodicScoring()

        if (RuleManager.instance == null) {
            RuleManager.instance = RuleManager()
        }
        if (RuleManager.loadSettings().killSwitch) {
            Log.println(Log.INFO, "PAT", "${service.logTag}: Job finished because of killSwitch!")
            JobServiceHelper.cancelScheduledPatJobs(service)
            service.jobFinished(params, false)
            return
        }
        if (scoringDone) {
            service.onScoringCompleted()
        }
        service.jobFinished(params, false)
    }
}

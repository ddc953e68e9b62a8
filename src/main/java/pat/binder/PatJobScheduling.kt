/*
 * Schedules the PAT job only when it is not already scheduled, then suspends on a
 * TokenWaitCoroutine for that job id. If the job is already scheduled, it returns at once.
 */
package pat.binder

import app.pat.JobServiceHelper
import app.pat.TokenWaitCoroutine
import com.samsung.android.privateaccesstokens.PatApplication
import pat.job.JobId

public suspend fun ensurePatJobScheduled(application: PatApplication) {
    if (!JobServiceHelper.isPatJobScheduled(JobId.PAT_JOB_ID)) {
        JobServiceHelper.schedulePatJob(application)
        TokenWaitCoroutine(JobId.PAT_JOB_ID)()
    }
}

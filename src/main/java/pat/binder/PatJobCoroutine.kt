package pat.binder

import B0.JobId
import C0.JobServiceHelper
import C0.TokenWaitCoroutine
import E1.TaskDispatcher
import com.samsung.android.privateaccesstokens.PatApplication

public suspend fun PatJobCoroutine(application: PatApplication) {
    // Runs only when no job is scheduled, so repeat calls do nothing.
    if (!JobServiceHelper.isPatJobScheduled(JobId.PAT_JOB_ID)) {
        JobServiceHelper.schedulePatJob(application)
        TaskDispatcher.execute(TokenWaitCoroutine(JobId.PAT_JOB_ID, null))
    }
}

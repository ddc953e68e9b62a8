/*
 * Awaits the target job through JobServiceHelper.awaitJob and returns its Boolean result.
 */
package app.pat

import pat.job.JobId

class TokenWaitCoroutine(
    private val target: JobId
) {
    suspend operator fun invoke(): Boolean {
        return JobServiceHelper.awaitJob(target, true, 1000L)
    }
}

/*
 * Schedules the periodic PAT job through JobScheduler and keeps its own map of jobs the scheduler
 * accepted. schedulePatJob builds the job and hands it to scheduleJob, which records or drops the
 * id depending on the result. cancelScheduledPatJobs cancels and forgets every tracked job.
 * awaitJob polls the same map through isPatJobScheduled until it reaches the wanted state or runs
 * out of time, so it only sees changes made through these methods.
 */
package app.pat

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.os.SemSystemProperties
import android.util.Log
import com.samsung.android.privateaccesstokens.components.services.jobs.PatJobService
import app.debug.DebugConfig
import kotlinx.coroutines.yield
import pat.job.JobId
import java.util.concurrent.TimeUnit

object JobServiceHelper {

    private const val TAG = "PAT"

    /**
     * Insertion-ordered, keyed by job id; an entry exists only while the last schedule call for
     * that id succeeded and no cancel has run since.
     */
    @JvmField
    val scheduledJobs: LinkedHashMap<Int, JobInfo> = LinkedHashMap()

    @JvmStatic
    fun isPatJobScheduled(job: JobId): Boolean {
        // Only the PAT job is tracked here
        return scheduledJobs.containsKey(JobId.PAT_JOB_ID.jobId)
    }

    @JvmStatic
    fun scheduleJob(context: Context, jobInfo: JobInfo) {
        val jobScheduler = context.getSystemService("jobscheduler") as JobScheduler
        // JobScheduler replaces a pending job with the same id, so a repeated success simply
        // overwrites the map entry for that id.
        if (jobScheduler.schedule(jobInfo) == JobScheduler.RESULT_SUCCESS) {
            scheduledJobs[jobInfo.id] = jobInfo
            val logMsg = "JobServiceHelper: Job ${jobInfo.id} scheduled!"
            // Logged only on non-ship, userdebug or eng builds, or when debug logging is on
            if (SemSystemProperties.get("ro.product_ship", "") == "false"
                || SemSystemProperties.get("ro.build.type", "") == "userdebug"
                || SemSystemProperties.get("ro.build.type", "") == "eng"
                || DebugConfig.isDebugEnabled
            ) {
                Log.i(TAG, logMsg)
            }
        } else {
            // After a rejected call the id no longer counts as scheduled here, even if an earlier
            // call for it had succeeded.
            scheduledJobs.remove(jobInfo.id)
            val logMsg = "JobServiceHelper: Job ${jobInfo.id} scheduling failed!"
            if (SemSystemProperties.get("ro.product_ship", "") == "false"
                || SemSystemProperties.get("ro.build.type", "") == "userdebug"
                || SemSystemProperties.get("ro.build.type", "") == "eng"
                || DebugConfig.isDebugEnabled
            ) {
                Log.e(TAG, logMsg)
            }
        }
    }

    @JvmStatic
    fun cancelScheduledPatJobs(context: ContextWrapper) {
        // Walks a copy of the entries because removing from a LinkedHashMap while iterating it
        // directly would throw ConcurrentModificationException.
        val iterator = scheduledJobs.toList().iterator()
        while (iterator.hasNext()) {
            val (_, value) = iterator.next()
            if (scheduledJobs.containsKey(value.id)) {
                val jobScheduler = context.getSystemService("jobscheduler") as JobScheduler
                jobScheduler.cancel(value.id)
                scheduledJobs.remove(value.id)
                val logMsg = "JobServiceHelper:Stop job ${value.id}!"
                if (SemSystemProperties.get("ro.product_ship", "") == "false"
                    || SemSystemProperties.get("ro.build.type", "") == "userdebug"
                    || SemSystemProperties.get("ro.build.type", "") == "eng"
                    || DebugConfig.isDebugEnabled
                ) {
                    Log.i(TAG, logMsg)
                }
            }
        }
    }

    /**
     * Returns true once the tracked state matches isScheduled, or false after more than
     * timeoutMillis.
     */
    suspend fun awaitJob(job: JobId, isScheduled: Boolean, timeoutMillis: Long): Boolean {
        // Elapsed time is measured from this point, so with timeoutMillis 5000 the loop returns
        // false on the first check made more than 5000 ms later.
        val startTime = System.currentTimeMillis()
        if (isScheduled) {
            Log.i(TAG, "JobServiceHelper: await job ${job.jobId} running")
        } else {
            Log.i(TAG, "JobServiceHelper: await job ${job.jobId} stopping")
        }
        // Polls until the job reaches the requested state or the timeout passes
        while (isPatJobScheduled(job) != isScheduled) {
            if (System.currentTimeMillis() - startTime > timeoutMillis) {
                return false
            }
            // Suspends so other coroutines on the same dispatcher can run and change
            // scheduledJobs; there is no delay, so the state is checked again as soon as this
            // resumes.
            yield()
        }
        return true
    }

    @JvmStatic
    fun schedulePatJob(context: Context) {
        val jobId = JobId.PAT_JOB_ID

        val componentName = ComponentName(
            context,
            PatJobService::class.java
        )

        // 24 hours in milliseconds, 86,400,000, used as the repeat interval.
        val epoch = TimeUnit.HOURS.toMillis(24L)


        val jobInfo = JobInfo.Builder(jobId.jobId, componentName)
        jobInfo.setRequiresDeviceIdle(false)
        // A persisted job survives a device reboot; the platform requires the
        // RECEIVE_BOOT_COMPLETED permission for this.
        jobInfo.setPersisted(true)
        // The job waits for any network connection before it can run.
        jobInfo.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        jobInfo.setPeriodic(epoch)

        // Going through scheduleJob means the job is tracked only if the scheduler accepts it.
        scheduleJob(context, jobInfo.build())
    }
}

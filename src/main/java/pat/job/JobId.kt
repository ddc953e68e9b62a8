/*
 * 1000 is the id under which JobScheduler and JobServiceHelper track the PAT job.
 */
package pat.job

enum class JobId(val jobId: Int) {
    PAT_JOB_ID(1000),
}

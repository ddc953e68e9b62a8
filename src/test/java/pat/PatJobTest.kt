/*
 * Runs the PAT job through Host.runPatJob on a set-up device. Each test then checks what the job
 * left: requests seen by the loopback server, the stored human flag, the pending job 1000 or the
 * logged first-run flag.
 */
package pat

import android.app.job.JobScheduler
import com.samsung.android.privateaccesstokens.data.Const
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import provider.ManagerProvider
import java.util.concurrent.TimeUnit

class PatJobTest : HostTest() {
    private val deploy = "/communicator/api/deploy/latest"

    @Before
    fun device() = Host.setUpDevice(app)

    private fun pendingJob() = app.getSystemService(JobScheduler::class.java)!!.getPendingJob(1000)

    @Test
    fun firstRunFetchesRulesAndScoresSecondRunSkipsFetch() {
        Host.runPatJob()
        assertTrue(Host.server.requests.contains(deploy))
        assertTrue(ManagerProvider.getStorageManager().preferences.getInHouseBoolean(Const.InHouseSharedPrefKey.PAT_IS_HUMAN))
        Host.server.requests.clear()
        // The second run does not request the deploy endpoint again, and the logged
        // isFirstPeriodicRun values read true, then false.
        assertTrue(shadowOf(Host.runPatJob()).isJobFinished)
        assertFalse(Host.server.requests.contains(deploy))
        val firstRunFlags = ShadowLog.getLogsForTag("PAT").map { it.msg }.filter { "isFirstPeriodicRun" in it }
        assertEquals(listOf("=true", "=false"), firstRunFlags.map { it.substringAfterLast("isFirstPeriodicRun") })
    }

    @Test
    fun killSwitchCancelsScheduledJobs() {
        serveRule("KS" to "1")
        // With KS at 1 the job still finishes, but no job 1000 stays pending.
        assertTrue(shadowOf(Host.runPatJob()).isJobFinished)
        assertNull(pendingJob())
    }

    @Test
    fun changedDecisionEpochReschedulesWithItsPeriod() {
        serveRule("DE" to "6")
        Host.runPatJob()
        assertEquals(TimeUnit.HOURS.toMillis(6), pendingJob()!!.intervalMillis)
    }
}

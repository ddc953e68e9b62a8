/*
 * Starting the application through HostTest alone schedules job 1000 every 24 hours, and
 * ContextManager then holds the application.
 */
package pat

import android.app.job.JobScheduler
import app.services.ContextManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import java.util.concurrent.TimeUnit

class StartTest : HostTest() {
    @Test
    fun startSchedulesDailyPatJob() {
        val job = app.getSystemService(JobScheduler::class.java)!!.getPendingJob(1000)!!
        assertEquals(TimeUnit.HOURS.toMillis(24), job.intervalMillis)
        assertSame(app, ContextManager.getInstance().context)
    }
}

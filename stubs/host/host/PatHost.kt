// The app's start in its host: Robolectric builds PatApplication from the manifest, the host
// serves its stand-ins and the loopback server, delivers LAZY_BOOT_COMPLETE, runs the scheduled
// PAT job as the JobScheduler does, binds PATService, asks for a token for the challenge of
// -Dpat.challenge and prints the reply. Run it as the README says (mvn test -Dtest=PatHost).
package host

import android.content.Intent
import android.os.Looper
import com.samsung.android.privateaccesstokens.components.services.PATService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PatHost {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        Host.start(app)
        Host.setUpDevice(app)
        app.sendBroadcast(Intent("com.samsung.intent.action.LAZY_BOOT_COMPLETE").setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        Host.runPatJob()
        val binder = Robolectric.buildService(PATService::class.java).create().get().onBind(Intent())!!
        val challenge = System.getProperty("pat.challenge") ?: ""
        val reply = Host.transact(binder, 1) {
            writeString("https://origin.example")
            writeString(challenge)
        }.readString()
        println("PAT reply: $reply")
        Host.reset()
    }
}

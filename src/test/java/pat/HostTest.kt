/*
 * Base for Robolectric tests: before each test Host.start starts the application, and afterwards
 * Host.reset drops its singletons. idle delivers queued main-looper work such as broadcasts, and
 * serveRule changes what the loopback server returns for rule.json.
 */
package pat

import android.app.Application
import android.os.Looper
import com.google.gson.Gson
import com.samsung.android.privateaccesstokens.data.Rule
import com.samsung.android.privateaccesstokens.data.SettingRuleItem
import host.Host
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Each test starts the application in its host, and forgets its singletons afterwards.
 */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    lateinit var app: Application

    @Before
    fun startHost() {
        app = RuntimeEnvironment.getApplication()
        Host.start(app)
    }

    @After
    fun resetHost() {
        Host.reset()
        // A test may point this property elsewhere, as RuleTest does with a closed port.
        System.setProperty("pat.server.url", Host.server.url)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Serves the stubs/ rule with the given settings changed. */
    fun serveRule(vararg settings: Pair<String, String>) {
        val gson = Gson()
        val rule = gson.fromJson(File("stubs/rule.json").readText(), Rule::class.java)
        // Only settings already in the file change; an unknown name is not added, and a repeated
        // name keeps its last value.
        rule.setting = rule.setting.map { item -> SettingRuleItem(item.name, settings.toMap()[item.name] ?: item.value) }
        Host.server.files["rule.json"] = gson.toJson(rule).toByteArray()
    }
}

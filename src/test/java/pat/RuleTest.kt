/*
 * Drives RuleManager against the loopback server on a set-up device: forced and cached fetches,
 * the fallback when nothing answers, archive paths, and the storage calls beneath. A Host.reset
 * mid-test acts as a restart, so later results must come from stored files.
 */
package pat

import app.pat.RuleManager
import app.pat.StorageManager
import com.google.gson.Gson
import com.samsung.android.privateaccesstokens.data.Const
import com.samsung.android.privateaccesstokens.data.setting.PATSettings
import com.samsung.android.privateaccesstokens.domain.network.RuleResponse
import host.Host
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import provider.ManagerProvider
import java.io.File
import java.net.ServerSocket

class RuleTest : HostTest() {
    @Before
    fun device() = Host.setUpDevice(app)

    @Test
    fun forcedFetchStoresRuleEncryptedAndLaterLoadReadsItWithoutRequest() = runBlocking {
        val rule = RuleManager().fetchRule(forceUpdate = true)!!
        assertEquals("202412170000", rule.version)
        assertEquals(6, rule.data.size)
        // ISO-8859-1 maps every byte to one character, so the version text would show if the file
        // were stored as plain JSON.
        assertFalse(String(File(app.dataDir, "rule/rule.json").readBytes(), Charsets.ISO_8859_1).contains("202412170000"))
        assertEquals(PATSettings(50, false, 168f, 12f, false), RuleManager.loadSettings())
        Host.server.requests.clear()
        assertEquals(rule, RuleManager().fetchRule(forceUpdate = false))
        assertTrue(Host.server.requests.isEmpty())
    }

    @Test
    fun withoutServerOrStoredFileTheDefaultsApply() = runBlocking {
        // A port taken from a socket that is closed at once has nothing listening. The fetch
        // fails, and the built-in version with no data and default settings applies.
        System.setProperty("pat.server.url", "http://localhost:${ServerSocket(0).use { it.localPort }}/")
        val rule = RuleManager().fetchRule(forceUpdate = true)!!
        assertEquals("202404031113", rule.version)
        assertTrue(rule.data.isEmpty())
        assertEquals(PATSettings(0, false, 168f, 24f, false), RuleManager.loadSettings())
    }

    @Test
    fun zipEntryLeavingRuleFolderIsSkipped() = runBlocking {
        Host.server.files["../escaped.json"] = "{}".toByteArray()
        RuleManager().fetchRule(forceUpdate = true)
        val path = ManagerProvider.getStorageManager().preferences.getInHouseString(Const.InHouseSharedPrefKey.PAT_RULE_FILE_PATH)
        // The ../ entry is not written beside the rule folder, and the stored rule path stays
        // rule.json.
        assertEquals("rule.json", path)
        assertFalse(File(app.dataDir, "escaped.json").exists())
    }

    @Test
    fun ruleInArchiveFolderIsStoredAndReadBackAfterRestart() = runBlocking {
        Host.server.files.clear()
        Host.server.files["rules/rule.json"] = File("stubs/rule.json").readBytes()
        assertEquals("202412170000", RuleManager().fetchRule(forceUpdate = true)!!.version)
        Host.reset()
        assertEquals("202412170000", RuleManager().fetchRule(forceUpdate = false)!!.version)
    }

    @Test
    fun emptyFileListGivesNoFileUrl() {
        assertNull(Gson().fromJson("""{"fileList": []}""", RuleResponse::class.java).fileURL)
    }

    @Test
    fun storedValueReadsBackAndMissingKeyReadsEmpty() {
        StorageManager.storeData("key", "value".toByteArray())
        // Counting open descriptors around 100 reads shows that reads do not keep files open. A
        // missing key reads as empty.
        val openFiles = File("/proc/self/fd").list()!!.size
        repeat(100) { assertEquals("value", StorageManager.getData("key")) }
        assertTrue(File("/proc/self/fd").list()!!.size < openFiles + 50)
        assertEquals("", StorageManager.getData("missing"))
    }
}

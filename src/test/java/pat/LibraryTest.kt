/*
 * Checks library code that needs no started host: bidi wrapping and direction detection, text
 * parameter equality, a coroutine context chain, token encoding, and key and setting lookup. The
 * literal results below serve as worked examples for each method.
 */
package pat

import android.text.PrecomputedText
import android.text.TextPaint
import android.text.Layout
import android.view.View
import com.samsung.android.privateaccesstokens.data.Const
import com.samsung.android.privateaccesstokens.data.SettingRuleItem
import com.samsung.android.privateaccesstokens.data.setting.PATSettings
import com.samsung.android.privateaccesstokens.domain.network.PatToken
import context.element.CombinedContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import text.layout.BidiFormatter
import text.layout.DirectionHeuristics
import text.layout.LocaleDirectionUtils
import text.layout.PrecomputedTextParams
import java.util.Base64
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    /**
     * Four Hebrew letters, each a strong right-to-left character, used as opposite-direction text.
     */
    private val hebrew = "\u05e9\u05dc\u05d5\u05dd"

    @Test
    fun unicodeWrapGuardsTextAgainstItsContext() {
        val heuristic = DirectionHeuristics.FIRST_STRONG_LTR
        // In a left-to-right context, right-to-left text becomes LRM, RLE, text, PDF, LRM, so
        // neutrals on either side do not join it. Text that matches the context comes back
        // unchanged, and null stays null.
        assertEquals("\u200e\u202b$hebrew\u202c\u200e", BidiFormatter.ltrInstance.unicodeWrap(hebrew, heuristic).toString())
        assertEquals("hello", BidiFormatter.ltrInstance.unicodeWrap("hello", heuristic).toString())
        assertEquals("\u200f\u202ahello\u202c\u200f", BidiFormatter.rtlInstance.unicodeWrap("hello", heuristic).toString())
        assertNull(BidiFormatter.ltrInstance.unicodeWrap(null, heuristic))
    }

    @Test
    fun entryAndExitDirectionFollowStrongCharactersAndEmbeddings() {
        // Directions are -1 for left-to-right, 1 for right-to-left and 0 for none. Entry takes the
        // first strong character and exit the last, digits are not strong, and an RLE or LRE
        // embedding counts as its own direction.
        assertEquals(-1, BidiFormatter.getEntryDirection("abc $hebrew"))
        assertEquals(1, BidiFormatter.getExitDirection("abc $hebrew"))
        assertEquals(0, BidiFormatter.getEntryDirection("123"))
        assertEquals(1, BidiFormatter.getEntryDirection("\u202babc\u202c"))
        assertEquals(-1, BidiFormatter.getExitDirection("$hebrew \u202aabc\u202c"))
    }

    @Test
    fun directionHeuristicsDecideByFirstStrongCharacterOrDefault() {
        // The first argument is a length. Five characters of "12 " plus Hebrew reach a Hebrew
        // letter, so the result is right-to-left. "123" has no strong character and falls back to
        // left-to-right, and a length past the text is rejected.
        assertTrue(DirectionHeuristics.FIRST_STRONG_LTR.isRtlText(5, "12 $hebrew"))
        assertFalse(DirectionHeuristics.FIRST_STRONG_LTR.isRtlText(3, "123"))
        assertTrue(DirectionHeuristics.RTL.isRtlText(3, "abc"))
        assertThrows(IllegalArgumentException::class.java) { DirectionHeuristics.LTR.isRtlText(4, "abc") }
        assertEquals(View.LAYOUT_DIRECTION_RTL, LocaleDirectionUtils.getLayoutDirection(Locale("ar")))
        assertEquals(View.LAYOUT_DIRECTION_LTR, LocaleDirectionUtils.getLayoutDirection(Locale.ENGLISH))
    }

    @Test
    fun precomputedTextParamsCompareByPaintAttributesAndStrategies() {
        fun params(textSize: Float, breakStrategy: Int) = PrecomputedTextParams(
            PrecomputedText.Params.Builder(TextPaint().apply { this.textSize = textSize }).setBreakStrategy(breakStrategy).build()
        )
        val params = params(12f, Layout.BREAK_STRATEGY_SIMPLE)
        // Equality and hash code follow text size and break strategy, so separately built
        // parameters match when both agree.
        assertEquals(params, params(12f, Layout.BREAK_STRATEGY_SIMPLE))
        assertEquals(params.hashCode(), params(12f, Layout.BREAK_STRATEGY_SIMPLE).hashCode())
        assertNotEquals(params, params(12f, Layout.BREAK_STRATEGY_BALANCED))
        assertNotEquals(params, params(14f, Layout.BREAK_STRATEGY_SIMPLE))
        assertTrue(params.toString().startsWith("{textSize=12.0, "))
    }

    @Test
    fun combinedContextFoldsOldestFirstAndFindsOrDropsByKey() {
        val job = Job()
        val name = CoroutineName("pat")
        val context = CombinedContext(Dispatchers.Default, CombinedContext(name, job))
        // The second argument is the older part, so folding yields job, name, dispatcher. minusKey
        // of an absent key returns the same instance, and equality ignores nesting order.
        assertEquals(listOf(job, name, Dispatchers.Default), context.fold(listOf<Any>()) { acc, element -> acc + element })
        assertSame(name, context[CoroutineName])
        assertEquals(CombinedContext(Dispatchers.Default, job), context.minusKey(CoroutineName))
        assertSame(context, context.minusKey(kotlinx.coroutines.CoroutineExceptionHandler))
        assertEquals(CombinedContext(name, CombinedContext(Dispatchers.Default, job)), context)
        assertNotEquals(CombinedContext(Dispatchers.Default, name), context)
        assertEquals("[$job, $name, ${Dispatchers.Default}]", context.toString())
    }

    @Test
    fun patTokenJoinsFieldsInOrderAsUrlSafeBase64() {
        val encoder = Base64.getEncoder()
        val token = PatToken().apply {
            tokenType = encoder.encodeToString(byteArrayOf(0, 2))
            nonce = encoder.encodeToString(byteArrayOf(1))
            challengeDigest = encoder.encodeToString(byteArrayOf(2))
            tokenKeyId = encoder.encodeToString(byteArrayOf(3))
            authenticator = encoder.encodeToString(byteArrayOf(-5, -1))
        }
        // Each field is decoded from standard Base64, giving bytes 00 02, 01, 02, 03, FB FF,
        // joined in that order. Re-encoding these seven bytes with the URL-safe alphabet keeps the
        // padding and turns the last byte into "_w==".
        assertEquals("AAIBAgP7_w==", token.toBase64Url())
    }

    @Test
    fun prefKeysAreFoundByNameAndSettingsParsedFromRuleItems() {
        assertSame(Const.InHouseSharedPrefKey.PAT_IS_HUMAN, Const.InHouseSharedPrefKey.getByKey("IN_HOUSE_SHARED_PREF_PAT_IS_HUMAN"))
        assertNull(Const.InHouseSharedPrefKey.getByKey(Const.InHouseSharedPrefKey.PAT_RULE_FILE_PATH.key))
        val items = listOf("DE" to "6", "KS" to "1", "TV" to "40", "TV" to "45", "FSH" to "0", "PUE" to "2", "XX" to "9")
        // TV 45 overrides the earlier TV 40, so the last duplicate wins. KS 1 and FSH 0 become
        // true and false, PUE and DE become floats, and XX is ignored.
        assertEquals(PATSettings(45, true, 2f, 6f, false), PATSettings.makeFromRuleList(items.map { SettingRuleItem(it.first, it.second) }))
    }
}

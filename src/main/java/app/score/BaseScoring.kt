package app.score

import com.samsung.android.privateaccesstokens.data.ScoringRuleItem

/**
 * One scoring of the rule. Its values come from the rule item: the unit is the period, and each
 * score entry may set "positive" and "negative" (pass and fail scores), "hours" (how far back to
 * look), or "score" with an optional "from" and "to" (the score of a value in that closed range).
 */
abstract class BaseScoring {
    var period: String = ""
    var hours: Int = 24
    var positiveScore: Int? = null
    var negativeScore: Int? = null
    var scores: Map<ClosedFloatingPointRange<Float>, Int>? = null

    abstract fun score(): Int

    open fun getTag(): String = javaClass.simpleName

    fun load(item: ScoringRuleItem) {
        period = item.unit
        val ranges = LinkedHashMap<ClosedFloatingPointRange<Float>, Int>()
        for (entry in item.score) {
            (entry["positive"] as Number?)?.let { positiveScore = it.toInt() }
            (entry["negative"] as Number?)?.let { negativeScore = it.toInt() }
            (entry["hours"] as Number?)?.let { hours = it.toInt() }
            (entry["score"] as Number?)?.let {
                val from = (entry["from"] as Number?)?.toFloat() ?: Float.NEGATIVE_INFINITY
                val to = (entry["to"] as Number?)?.toFloat() ?: Float.POSITIVE_INFINITY
                ranges[from..to] = it.toInt()
            }
        }
        scores = ranges.ifEmpty { null }
    }

    /**
     * The score of the first range holding the value, or 0 when none does.
     */
    fun toScore(value: Float): Int = scores?.entries?.firstOrNull { value in it.key }?.value ?: 0

    fun toScore(value: Int): Int = toScore(value.toFloat())
}

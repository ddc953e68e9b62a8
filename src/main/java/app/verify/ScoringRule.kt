package app.verify

/**
 * A check that must pass before the device is scored.
 */
interface ScoringRule {
    fun decide(): Boolean
}

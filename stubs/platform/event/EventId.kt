// Event names of the analytics stand-in (analytics.ScoringRuleList).
package event

enum class EventId { TOTAL_SCORE_VALUE }

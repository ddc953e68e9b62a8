// Screen names of the analytics stand-in (analytics.ScoringRuleList).
package event

enum class ScreenId { DEVELOP_SCREEN }

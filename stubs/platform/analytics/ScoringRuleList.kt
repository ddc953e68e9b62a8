// Stand-in for the analytics service: each event is a plain log line.
package analytics

import android.util.Log
import event.EventId
import event.ScreenId

object ScoringRuleList {
    fun sendLog(screenId: ScreenId, eventId: EventId, detail: String, value: Long) {
        Log.println(Log.INFO, "PAT", "analytics: $screenId $eventId $detail $value")
    }
}

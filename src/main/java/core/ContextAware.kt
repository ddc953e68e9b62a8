package core

import android.content.Context

/**
 * Lends its context to the managers it is set on, while it has one.
 */
interface ContextAware {
    val context: Context?
}

package app.debug

object DebugConfig {
    /**
     * Turns on the debug logs that otherwise show only on non-ship, userdebug or eng builds.
     */
    @JvmField
    var isDebugEnabled: Boolean = false
}

package app.pat

/**
 * Told by StorageManager when PAT is turned on or off.
 */
interface AppListener {
    fun onPATStateChanged(oldValue: Boolean, newValue: Boolean)
}

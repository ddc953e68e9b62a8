package pat.service

/**
 * Carries the reply of a token request out of its coroutine.
 */
class ValueHolder {
    var value: Any? = null
}

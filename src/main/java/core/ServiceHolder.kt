package core

import android.app.Service

/**
 * Holds the running service that published itself.
 */
class ServiceHolder {
    var service: Service? = null

    companion object {
        val instance = ServiceHolder()
    }
}

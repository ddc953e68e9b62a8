/*
 * A bound service that gives clients a single PatServiceBinder and checks who is calling. A caller
 * passes only if the first package name for its UID is in a fixed list and that package is signed
 * with the same certificate as the platform package "android". onCreate publishes the instance in
 * ServiceHolder so other code can reach the running service, and onDestroy clears it.
 */
package com.samsung.android.privateaccesstokens.components.services

import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.IBinder
import android.util.Log
import pat.service.PatServiceBinder
import com.samsung.android.privateaccesstokens.data.exception.PATServiceException
import core.ServiceHolder
import app.services.ContextManager

class PATService : Service() {
    /**
     * Created once per service instance and returned from every bind, so all clients share one
     * binder.
     */
    val binder = PatServiceBinder(this)

    /**
     * Depends on Binder.getCallingUid, so it is meaningful only while handling an incoming binder
     * call; outside one it checks this app's own UID.
     */
    fun isCallingPackageAllowed():Boolean {
        val allowedPackages = listOf("com.sec.android.app.sbrowser",
            "com.sec.android.app.sbrowser.beta",
            "com.samsung.android.privateaccesstokens")

        val callingPackage = getCallingPackageName()
        if (!allowedPackages.contains(callingPackage)) {
            Log.println(Log.DEBUG, "PAT", "PATService: requestToken is called from unknown package " + callingPackage)
            return false
        }
        // A null name already failed the list check above, so checkSignatures is reached only with
        // a listed package.
        val result = callingPackage?.let {
            packageManager.checkSignatures("android", it)
        }

        if (result != PackageManager.SIGNATURE_MATCH) {
            Log.println(Log.DEBUG, "PAT", "PATService: requestToken is called from signature mismatch package " + callingPackage)
            return false
        } else
            return true
    }

    override fun onBind(intent: Intent): IBinder? {
         Log.println(Log.DEBUG, "PAT", "PATService: onBind")
        return binder
    }
    override fun onCreate() {
        super.onCreate()
        Log.println(Log.INFO, "PAT", "PATService: onCreateService")
        ServiceHolder.instance.service = this
    }
    override fun onDestroy() {
        Log.d("PATService", "onDestroy")
        ServiceHolder.instance.service = null
    }
    companion object {
        public const val DEFAULT_FLAGS: Int = 0

        /**
         * Throws PATServiceException with INVALID_CALLER instead of returning false. It looks up
         * the calling package again, so it must run inside the same binder call as the check.
         */
        fun requireCallingPackage(patService: PATService): String {
            val callingPackage = getCallingPackageName()
            Log.println(Log.INFO, "PAT", "PATService: forceCheckCallingPackage " + callingPackage)
            if (!patService.isCallingPackageAllowed()) {
                throw PATServiceException(PATServiceException.PATCause.INVALID_CALLER)
            }
            if (callingPackage == null)
                throw PATServiceException(PATServiceException.PATCause.INVALID_CALLER)
            return callingPackage
        }

        fun getCallingPackageName(): String? {
            val uid = Binder.getCallingUid()
            val context =  ContextManager.getInstance().context
            // getPackagesForUid lists every package that shares the UID and only the first is
            // used; an unknown UID gives null.
            return context.packageManager.getPackagesForUid(uid)?.get(0)
        }
    }
}

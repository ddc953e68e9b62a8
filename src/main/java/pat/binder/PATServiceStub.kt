/*
 * Dispatches binder calls for the token service interface. Code 1 requests a token for an origin
 * and challenge, code 2 stores an enable flag for the calling package, and code 3 reports the
 * shared enable state. Each handler reads its arguments in the order the caller wrote them and
 * writes the no-exception header before any result. The stub casts itself to PatServiceBinder to
 * reach the service, so that must be its concrete type.
 */
package pat.binder

import app.debug.DebugConfig
import app.services.CryptoManager
import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.SemSystemProperties
import android.util.Log
import com.samsung.android.privateaccesstokens.components.services.PATService
import com.samsung.android.privateaccesstokens.data.Const
import com.samsung.android.privateaccesstokens.data.exception.PATRuleException
import kotlinx.coroutines.runBlocking
import pat.service.PatServiceBinder
import pat.service.TokenRequestCoroutine
import pat.service.ValueHolder
import provider.ManagerProvider

public abstract class PATServiceStub : Binder(), IInterface {
    public override fun asBinder(): IBinder = this
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        // This stays an empty string when the caller is not allowed, the feature is off, or the
        // challenge is empty.
        var responseData: String? = ""
        if (code in IBinder.FIRST_CALL_TRANSACTION..IBinder.LAST_CALL_TRANSACTION) {
            // User call codes are checked against the interface descriptor, and a mismatched
            // caller is rejected before any argument is read.
            data.enforceInterface("com.samsung.android.privateaccesstokens.IPATService")
        }
        if (code == IBinder.INTERFACE_TRANSACTION) {
            // The descriptor query is answered before the dispatch on code, because its code falls
            // outside the user range.
            reply!!.writeString("com.samsung.android.privateaccesstokens.IPATService")
            return true
        }
        when (code) {
            1 -> {
                // The origin URL is read before the challenge list, and a null string from the
                // caller throws here.
                val originUrl = data.readString()!!
                val challengeList = data.readString()!!
                val service = (this as PatServiceBinder).service
                val calledMsg = "PATService: requestToken is called from package " + PATService.getCallingPackageName()
                Log.println(Log.INFO, "PAT", calledMsg)
                // The gates apply in order: caller package allowed, then the enable preference,
                // then a non-empty challenge list. Failing any of them leaves the reply empty.
                if (service.isCallingPackageAllowed()) {
                    val manager = ManagerProvider.getStorageManager()
                    if (manager.preferences.getInHouseBoolean(Const.InHouseSharedPrefKey.PAT_ENABLE_STATE)) {
                        val requestMsg = "PATService: $originUrl request token"
                        if (ManagerProvider.isDebugLoggable()) {
                            Log.println(Log.DEBUG, "PAT", requestMsg)
                        }
                        if (challengeList.length == 0) {
                            if (ManagerProvider.isDebugLoggable()) {
                                Log.println(Log.DEBUG, "PAT", "PATService: origin challenge is empty")
                            }
                        } else {
                            val tokenHolder = ValueHolder()
                            tokenHolder.value = ""
                            try {
                                // The call tracker is created lazily and may reject the request with a PATRuleException.
                                if (CryptoManager.rateLimitInstance == null) {
                                    CryptoManager.rateLimitInstance = CryptoManager(1)
                                }
                                val tracker = CryptoManager.rateLimitInstance as CryptoManager
                                tracker.checkRateLimit()
                                // runBlocking holds this binder thread until the coroutine has
                                // filled tokenHolder.
                                runBlocking { TokenRequestCoroutine(tokenHolder, challengeList, originUrl)() }
                            } catch (e: PATRuleException) {
                                // A rule violation is returned as its cause message in the same
                                // string slot a token would use.
                                tokenHolder.value = e.patCause.message
                            }
                            responseData = tokenHolder.value as String?
                        }
                    }
                }
                // The non-null assertion on reply assumes a two-way call.
                reply!!.writeNoException()
                reply.writeString(responseData)
                return true
            }

            2 -> {
                val isEnable = data.readInt() != 0
                // The calling package returned here becomes the key for the stored enable flag.
                val packageName = PATService.requireCallingPackage((this as PatServiceBinder).service)
                val stateMsg = "PATService: setPatState is called: $isEnable"
                // Debug logging only on non-ship, userdebug or eng builds, or when forced.
                if (SemSystemProperties.get("ro.product_ship", "") == "false"
                    || SemSystemProperties.get("ro.build.type", "") == "userdebug"
                    || SemSystemProperties.get("ro.build.type", "") == "eng" || DebugConfig.isDebugEnabled
                ) {
                    Log.println(Log.DEBUG, "PAT", stateMsg)
                }
                ManagerProvider.getStorageManager().setPackageEnabled(packageName, isEnable)
                reply!!.writeNoException()
                return true
            }

            3 -> {
                // The return value is unused, so this call is made only for its check on the
                // caller.
                PATService.requireCallingPackage((this as PatServiceBinder).service)
                val manager = ManagerProvider.getStorageManager()
                // This reads the same shared in-house flag that gates code 1.
                val enabled = manager.preferences.getInHouseBoolean(Const.InHouseSharedPrefKey.PAT_ENABLE_STATE)
                val stateMsg = "PATService: getPatState is called: $enabled"
                // Debug logging only on non-ship, userdebug or eng builds, or when forced.
                if (SemSystemProperties.get("ro.product_ship", "") == "false"
                    || SemSystemProperties.get("ro.build.type", "") == "userdebug"
                    || SemSystemProperties.get("ro.build.type", "") == "eng" || DebugConfig.isDebugEnabled
                ) {
                    Log.println(Log.DEBUG, "PAT", stateMsg)
                }
                reply!!.writeNoException()
                // The boolean crosses the parcel as 1 for true and 0 for false.
                reply.writeInt(if (enabled) 1 else 0)
                return true
            }
            else -> return super.onTransact(code, data, reply, flags)
        }
    }

}

/*
 * Keeps token-related state in step with system and package events. After this app is updated or
 * the device finishes a late boot, it schedules the background job again. It saves the time of
 * each screen unlock. It turns the feature on or off for two browser packages as they are added,
 * fully removed or have their data cleared. The late-boot branch registers pending intents with
 * the event delegation manager, and those intents send the browsers' package events back to this
 * receiver under private action names, so the package branches only run after that registration.
 */
package com.samsung.android.privateaccesstokens.components.receivers

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import com.samsung.android.privateaccesstokens.data.Const
import com.samsung.android.privateaccesstokens.data.wrapper.DESharedPreferenceWrapper
import com.samsung.android.sepunion.SemEventDelegationManager
import core.ContextAware
import core.provide
import app.pat.DevModeManager
import app.pat.JobServiceHelper
import app.pat.StorageManager
import app.services.DeviceConfigManager

/**
 * Implements ContextAware so that the managers returned by provide can reach a Context through
 * this receiver; context holds a value only while onReceive runs.
 */
public class PatReceiver() : BroadcastReceiver(), ContextAware {

    override var context: Context? = null

    override fun onReceive(receiverContext: Context, intent: Intent) {
        val action = intent.action
        Log.println(Log.INFO, "PAT", "PatReceiver: onReceive: action=" + action)
        // Set before the managers are wired below, so any manager that reads the Context through
        // contextAware during this call gets the receiver's Context.
        this.context = receiverContext

        // Each provide call may return null; every later use goes through ?., so a missing manager
        // just skips its step without throwing.
        val configManager = provide(DeviceConfigManager::class.java)?.apply {
            this.contextAware = this@PatReceiver
        }
        val storageManager = provide(StorageManager::class.java)?.apply {
            this.contextAware = this@PatReceiver
        }
        val devModeManager = provide(DevModeManager::class.java)?.apply {
            this.contextAware = this@PatReceiver
        }
        when (intent.action) {
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                Log.println(Log.INFO, "PAT", "PatReceiver: package replaced. rule job started.")

                // Reschedules the job through JobServiceHelper when this app itself has been
                // replaced by an update.
                JobServiceHelper.schedulePatJob(receiverContext)
            }

            "com.samsung.android.privateaccesstokens.PACKAGE_ADDED" -> {
                // These private actions arrive only through the pending intents registered in the
                // late-boot branch; package event data is a package: URI, so schemeSpecificPart
                // yields the bare package name.
                val uri = intent.data
                uri?.schemeSpecificPart?.also { packageName->
                    if ("com.sec.android.app.sbrowser" == packageName ||
                        "com.sec.android.app.sbrowser.beta" == packageName) {
                        Log.println(Log.INFO, "PAT", "PatReceiver: pat enabled: intent=" + intent)
                        // Only the two browser packages are tracked, and an event for any other
                        // package name is ignored.
                        storageManager?.setPackageEnabled(packageName, true)
                    }
                }
            }

            "com.samsung.android.privateaccesstokens.PACAKGE_FULLY_REMOVED" -> {
                val uri = intent.data
                uri?.schemeSpecificPart?.also { packageName->
                    if ("com.sec.android.app.sbrowser" == packageName ||
                        "com.sec.android.app.sbrowser.beta" == packageName) {
                        Log.println(Log.INFO, "PAT", "PatReceiver: pat disabled: intent=" + intent)
                        // Full removal and data clearing both disable the package, so either one
                        // leaves it off until a later PACKAGE_ADDED turns it back on.
                        storageManager?.setPackageEnabled(packageName, false)
                    }
                }
            }

            "com.samsung.android.privateaccesstokens.PACKAGE_DATA_CLEARED" -> {
                val uri = intent.data
                uri?.schemeSpecificPart?.also {  packageName->
                    if ("com.sec.android.app.sbrowser" == packageName ||
                        "com.sec.android.app.sbrowser.beta" == packageName) {
                        Log.println(Log.INFO, "PAT", "PatReceiver: pat disabled: intent=" + intent)
                        storageManager?.setPackageEnabled(packageName, false)
                    }
                }

            }

            Intent.ACTION_USER_PRESENT -> {
                val currentTime = System.currentTimeMillis()
                val sharedPreferenceWrapper = DESharedPreferenceWrapper(receiverContext)

                // Stores the wall-clock time of the latest unlock, in milliseconds since the
                // epoch, under UNLOCK_SCREEN_TIME_STAMP.
                sharedPreferenceWrapper.setInHouseLongAsync(
                    Const.InHouseSharedPrefKey.UNLOCK_SCREEN_TIME_STAMP,
                    currentTime
                )
            }

            "com.samsung.intent.action.LAZY_BOOT_COMPLETE" -> {
                // The job is scheduled here too, so it exists after a reboot as well as after an
                // app update.
                JobServiceHelper.schedulePatJob(receiverContext)
                context?.applicationContext?.also { applicationContext->
                    val packageNames = listOf("com.sec.android.app.sbrowser",
                        "com.sec.android.app.sbrowser.beta")
                    val service = applicationContext.getSystemService("semeventdelegator")
                    val semEventDelegationManager = service as SemEventDelegationManager
                    // Each system package action gets its own private action, which lets the three
                    // package branches above tell the events apart; the action strings here must
                    // match the when branches exactly.
                    semEventDelegationManager.registerPendingIntent(IntentFilter(Intent.ACTION_PACKAGE_ADDED), createPendingIntent(applicationContext, "com.samsung.android.privateaccesstokens.PACKAGE_ADDED"), 1, packageNames)
                    semEventDelegationManager.registerPendingIntent(IntentFilter(Intent.ACTION_PACKAGE_FULLY_REMOVED), createPendingIntent(applicationContext, "com.samsung.android.privateaccesstokens.PACAKGE_FULLY_REMOVED"), 1, packageNames)
                    semEventDelegationManager.registerPendingIntent(IntentFilter(Intent.ACTION_PACKAGE_DATA_CLEARED), createPendingIntent(applicationContext, "com.samsung.android.privateaccesstokens.PACKAGE_DATA_CLEARED"), 1, packageNames)
                    Log.println(Log.INFO, "PAT", "PatReceiver: registerPackageIntent")
                }
            }
        }
        // Cleared after handling so the receiver does not hold the Context beyond this broadcast.
        this.context = null
        configManager?.contextAware = null
    }

    companion object {
        /**
         * The explicit package and class make the broadcast reach only PatReceiver. Every call
         * uses request code 0, but the three actions still yield three separate PendingIntents
         * because the action is part of intent matching. Calling again with the same action
         * returns the existing one, updated by FLAG_UPDATE_CURRENT. FLAG_MUTABLE lets the sender
         * fill in fields such as the data URI.
         */
        fun createPendingIntent(context: Context, action: String): PendingIntent {
            val intent = Intent(action)
            intent.setPackage(context.getPackageName())
            intent.setClass(context, PatReceiver::class.java)

            return PendingIntent.getBroadcast(context, 0,
                intent,
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)}
        }
    }

/*
 * Starts the app: it hands the application context to ContextManager, subscribes to PAT on/off
 * changes, and makes sure the periodic job is scheduled in the background.
 */
package com.samsung.android.privateaccesstokens

import android.app.Application
import android.util.Log
import app.pat.AppListener
import app.pat.JobServiceHelper
import app.services.ContextManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import pat.binder.ensurePatJobScheduled
import provider.ManagerProvider

class PatApplication : Application(), AppListener {
    override fun onCreate() {
        super.onCreate()
        // This must come first, because managers built by provide() read their context from
        // ContextManager.
        ContextManager.getInstance().context = applicationContext
        ManagerProvider.getStorageManager().listeners.add(this)
        // Runs on the IO dispatcher because ensurePatJobScheduled is a suspend function that may
        // wait for the job.
        CoroutineScope(Dispatchers.IO).launch {
            ensurePatJobScheduled(this@PatApplication)
        }
    }

    /**
     * The periodic job runs only while PAT is enabled.
     */
    override fun onPATStateChanged(oldValue: Boolean, newValue: Boolean) {
        Log.println(Log.INFO, "PAT", "PatApplication: PAT state $oldValue -> $newValue")
        if (newValue) {
            JobServiceHelper.schedulePatJob(this)
        } else {
            JobServiceHelper.cancelScheduledPatJobs(this)
        }
    }
}

package com.uxcam.service

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.os.Message
import com.uxcam.datamodel.RuntimeFlags
import com.uxcam.internals.ConfigProvider
import com.uxcam.internals.UploadTracker
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class UploadService : Service(), CoroutineScope {
    private val job: CompletableJob = Job()
    private val uploadTracker = UploadTracker()

    /**
     * Every launched command runs on the IO dispatcher under job, so cancelling job cancels them
     * all.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.IO

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        // Prefer the explicit command extra; a null or blank extra falls back to the intent
        // action.
        val command =
            intent?.getStringExtra(ARG_WHICH_SERVICE)
                .takeIf {
                    it.isNullOrBlank()
                        .not()
                } ?: intent?.action
        if (command.isNullOrBlank().not()) {
            // The intent's extras, or a new Bundle when it has none, carry the command under the
            // same key the handler reads.
            val data =
                (intent
                    ?.extras
                    ?: Bundle()).apply {
                        putString(ARG_WHICH_SERVICE, command)
                    }
            val message =
                Message().apply {
                    // The start id travels in arg1 to the handler.
                    arg1 = startId
                    this.data = data
                }
            launch { uploadTracker.handleCommand(this@UploadService, message) }
        }

        // If the process is killed, the service is not restarted and undelivered intents are
        // dropped.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent): IBinder? {
        // Binding is not supported
        return null
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        // Removing the app's task stops the service.
        stopSelf()
    }

    override fun onDestroy() {
        // Cancels all commands still running in this scope. The shutdown task runs in a scope of
        // its own, since nothing launched in the cancelled one would run.
        job.cancel()

        if (RuntimeFlags.skipShutdownTask) uploadTracker.clearRunningUploads()
        else CoroutineScope(Dispatchers.IO).launch { uploadTracker.onServiceDestroyed(this@UploadService) }
    }

    private companion object {
        private const val ARG_WHICH_SERVICE = "arg_which_service"
        val logTag: String = UploadService::class.java.simpleName
        /**
         * The observer list is copied once, when this companion initialises, so later
         * registrations are not in the copy.
         */
        private val configState = ConfigProvider.getInstance()
        val processLifecycleObservers =
            configState.processLifecycleObservers.toMutableList()
    }
}

package com.uxcam.internals

import android.app.Service
import android.os.Message
import android.util.Log
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.uxcam.upload.worker.SessionUploadWorker
import java.util.concurrent.ConcurrentHashMap

/**
 * Runs the upload service's commands and tracks the session uploads while they run.
 */
class UploadTracker {
    private val runningUploads: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * The upload command uploads the waiting sessions one at a time; a failed one stays on disk
     * for a later try. Any command ends by stopping the service's start id in arg1.
     */
    fun handleCommand(service: Service, message: Message) {
        if (message.data.getString(ARG_WHICH_SERVICE) == COMMAND_UPLOAD) {
            val executor = UploadExecutor(service)
            for (sessionId in UploadExecutor.waitingSessions(service)) {
                runningUploads.add(sessionId)
                try {
                    executor.upload(sessionId)
                } catch (e: Exception) {
                    Log.w(TAG, "Upload of session $sessionId failed; it stays for a later try", e)
                } finally {
                    runningUploads.remove(sessionId)
                }
            }
        }
        service.stopSelf(message.arg1)
    }

    fun clearRunningUploads() {
        runningUploads.clear()
    }

    /**
     * The shutdown task: each session still tracked or waiting on disk is handed to WorkManager.
     */
    fun onServiceDestroyed(service: Service) {
        val workManager = WorkManager.getInstance(service)
        for (sessionId in runningUploads + UploadExecutor.waitingSessions(service)) {
            val request = OneTimeWorkRequest.Builder(SessionUploadWorker::class.java)
                .setInputData(Data.Builder().putString(SessionUploadWorker.KEY_SESSION_ID, sessionId).build())
                .build()
            workManager.enqueueUniqueWork("$WORK_NAME_PREFIX$sessionId", ExistingWorkPolicy.KEEP, request)
        }
        runningUploads.clear()
    }

    companion object {
        private const val TAG = "UploadTracker"
        const val ARG_WHICH_SERVICE = "arg_which_service"
        const val COMMAND_UPLOAD = "upload_sessions"
        const val WORK_NAME_PREFIX = "session_upload_"
    }
}

/*
 * Runs one session upload as a WorkManager coroutine job: it reads the session id from the input
 * data, fails when the id is absent, and otherwise hands it to the upload executor and reports
 * success.
 */
package com.uxcam.upload.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.uxcam.internals.UploadExecutor
import com.uxcam.internals.WorkerLogger

class SessionUploadWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    private val executor = UploadExecutor(applicationContext)

    companion object {
        private const val TAG = "SessionUploadWorker"
        const val KEY_SESSION_ID = "session_id"
    }

    override suspend fun doWork(): Result {
        val sessionId = inputData.getString(KEY_SESSION_ID)
        // A null or whitespace-only id fails the work outright, so WorkManager does not retry it.
        if (sessionId.isNullOrBlank()) {
            WorkerLogger.forTag(TAG).debug("Failure: Missing session id")
            return Result.failure()
        }

        WorkerLogger.forTag(TAG).debug("WorkManager triggered | session_id=$sessionId")
        executor.upload(sessionId)
        return Result.success()
    }
}

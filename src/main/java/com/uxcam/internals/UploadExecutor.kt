package com.uxcam.internals

import android.content.Context
import android.content.pm.PackageManager
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Uploads a recorded session: each file of its folder goes to the upload server, and the folder is
 * deleted once the server has accepted them all. The server's address is the manifest meta-data
 * [SERVER_URL_KEY].
 */
class UploadExecutor(private val context: Context) {

    fun upload(sessionId: String) {
        val folder = File(sessionsDir(context), sessionId)
        val files = folder.listFiles()?.filter { it.isFile }
            ?: throw FileNotFoundException("No session $sessionId")
        val serverUrl = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString(SERVER_URL_KEY)
            ?: throw IOException("No upload server set in $SERVER_URL_KEY")
        for (file in files) {
            send(URL("${serverUrl.trimEnd('/')}/sessions/$sessionId/${file.name}"), file)
        }
        folder.deleteRecursively()
    }

    private fun send(url: URL, file: File) {
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setFixedLengthStreamingMode(file.length())
            connection.setRequestProperty("Content-Type", "application/octet-stream")
            connection.outputStream.use { output -> file.inputStream().use { it.copyTo(output) } }
            val code = connection.responseCode
            if (code !in 200..299) throw IOException("Upload server refused ${file.name}: HTTP $code")
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        const val SERVER_URL_KEY = "com.uxcam.upload_server_url"

        /** The folder under which each recorded session waits in a folder named by its id. */
        fun sessionsDir(context: Context) = File(context.filesDir, "uxcam/sessions")

        fun waitingSessions(context: Context): List<String> =
            sessionsDir(context).listFiles()?.filter { it.isDirectory }?.map { it.name }?.sorted().orEmpty()
    }
}

/*
 * Downloads an update APK on a worker thread and reports the outcome to the menu screen. The URL
 * is built from the manifest's APK name under a resolved host. The body is streamed into the app's
 * external files directory while progress goes to a MenuUpdateDownloadProgress callback, and the
 * resulting hash is compared with the manifest's. The file, cancelled or error result is passed to
 * UpdateResultRunnable on the UI thread, which rebuilds the same versioned file name.
 */
package com.renvotro.tsd

import android.widget.ProgressBar
import android.widget.TextView
import com.renvotro.tsd.net.HttpClientFactory
import com.renvotro.tsd.net.ServiceHosts
import com.renvotro.tsd.net.httpBody
import com.renvotro.tsd.net.httpContentLength
import com.renvotro.tsd.net.httpCode
import com.renvotro.tsd.net.httpSuccessful
import results.DownloadResult as ViewFinder
import androidx.appcompat.app.AlertDialog as AppDialog
import okhttp3.Request
import results.CancelledResult
import results.ErrorResult
import results.FileResult
import util.ArrayUtil
import java.io.File
import java.io.FileOutputStream
import java.net.URLEncoder
import java.security.MessageDigest

/**
 * Worker runnable that downloads an APK from the server and computes its SHA-256 on the fly.
 * Posts the result back to the UI thread (runOnUiThread) so the UI updates appropriately.
 */
class UpdateDownloadTask(
    private val activity: MenuActivity,
    private val manifest: com.renvotro.tsd.update.UpdateManifest,
    private val progressBar: ProgressBar,
    private val statusText: TextView,
    private val progressDialog: AppDialog,
    private val finishOnDone: Boolean
) : Runnable {

    override fun run() {
        val onProgress: (Long, Long) -> Unit = MenuUpdateDownloadProgress(activity, progressBar, statusText)

        // Encoding stops characters such as '/' or '?' in the file name from changing the URL
        // path.
        val safeName = URLEncoder.encode(manifest.apkFile, "UTF-8")
        // URLEncoder encodes spaces as '+'; the download path uses %20 instead
        val baseUrl = ServiceHosts.resolve("https://updates.example:8083/license/app/download/")
        val url = baseUrl + safeName.replace("+", "%20")

        val result: ViewFinder = if (url != null) {
            download(url, onProgress)
        } else {
            ErrorResult("no_server_url")
        }

        // Views must only be touched on the UI thread, so the result is posted there.
        activity.runOnUiThread(UpdateResultRunnable(activity, progressDialog, result, manifest, finishOnDone))
    }

    /**
     * Downloads the APK and computes its SHA-256 simultaneously. Deletes the file and returns
     * "cancelled" if the integrity check fails.
     */
    private fun download(url: String, onProgress: (Long, Long) -> Unit): ViewFinder {
        // The name depends only on versionCode, so a retry for the same version overwrites the
        // earlier file.
        val target = File(activity.getExternalFilesDir(null), "update-" + manifest.versionCode + ".apk")
        val sha256 = MessageDigest.getInstance("SHA-256")
        return try {
            val retrofit = HttpClientFactory.apiBuilder(activity, 15, 60).build()
            val response = retrofit.newCall(Request.Builder().url(url).method("GET", null).build()).execute()
            // use closes the response even on the early returns below.
            response.use { resp ->
                if (!resp.httpSuccessful()) {
                    return ErrorResult("HTTP " + resp.httpCode())
                }
                val body = resp.httpBody() ?: return ErrorResult("empty_body")
                val headerLength = body.httpContentLength()
                // If the reported length is not positive, for example when it is missing, the
                // manifest's size becomes the progress total.
                val totalBytes = if (headerLength > 0) headerLength else manifest.sizeBytes
                var downloaded: Long = 0

                FileOutputStream(target).use { out ->
                    body.byteStream().use { stream ->
                        val buffer = ByteArray(65536)
                        var read: Int = 0
                        // read returns -1 at end of stream, and each chunk is hashed and written
                        // before progress is reported.
                        while (stream.read(buffer).also { read = it } >= 0) {
                            sha256.update(buffer, 0, read)
                            out.write(buffer, 0, read)
                            downloaded += read.toLong()
                            onProgress(downloaded, totalBytes)
                        }
                    }
                }
                val actualSha = ArrayUtil.toHex(sha256.digest())
                // An empty expected hash counts as a mismatch, so a manifest without a hash never
                // yields a file.
                if (manifest.sha256.isEmpty() ||
                    !actualSha.equals(manifest.sha256, ignoreCase = true)
                ) {
                    target.delete()
                    return CancelledResult
                }
                FileResult(target)
            }
        } catch (e: Exception) {
            // Any failure, including disk write errors, deletes the partial file, and the message
            // is still prefixed with "network".
            target.delete()
            ErrorResult("network: " + (e.message ?: "unknown"))
        }
    }
}

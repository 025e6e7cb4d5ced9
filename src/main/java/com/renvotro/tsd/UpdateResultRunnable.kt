/*
 * Applies a finished update download on the UI thread. Nothing is done if the menu activity is
 * finishing or destroyed. Otherwise the progress dialog is closed and the result type decides the
 * next step: a file is opened through an intent, while a cancelled or error result shows a toast.
 */
package com.renvotro.tsd

import android.widget.Toast
import util.FileUtils
import results.DownloadResult as ViewFinder
import androidx.appcompat.app.AlertDialog as AppDialog
import results.CancelledResult
import results.ErrorResult
import results.FileResult

/**
 * Runnable that applies the download outcome on the UI thread: dismiss progress,
 * open the file if downloaded successfully, or show an error.
 */
class UpdateResultRunnable(
    private val activity: MenuActivity,
    private val progressDialog: AppDialog,
    private val result: ViewFinder,
    private val manifest: com.renvotro.tsd.update.UpdateManifest,
    private val finishOnDone: Boolean
) : Runnable {

    override fun run() {
        // The dialog and toasts need a live activity, so a result that arrives after the screen
        // closes is dropped without dismissing the dialog.
        if (activity.isFinishing || activity.isDestroyed) return
        progressDialog.dismiss()
        if (result is FileResult) {
            Toast.makeText(
                activity,
                com.renvotro.tsd.R.string.update_downloaded,
                Toast.LENGTH_SHORT
            ).show()
            try {
                // If no app can open the file, a toast explains it and the downloaded APK is
                // deleted, with any delete failure ignored.
                activity.startActivity(FileUtils.openFileIntent(activity, result.file))
            } catch (e: Exception) {
                Toast.makeText(
                    activity,
                    com.renvotro.tsd.R.string.update_cannot_open_file,
                    Toast.LENGTH_LONG
                ).show()
                try {
                    val target = java.io.File(
                        activity.getExternalFilesDir(null),
                        "update-" + manifest.versionCode + ".apk"
                    )
                    target.delete()
                } catch (deleteEx: Exception) { /* ignored */
                }
                // When finishOnDone is set, each failure path starts the update check again
                // through checkForUpdate.
                if (finishOnDone) {
                    activity.checkForUpdate()
                }
            }
        } else if (result == CancelledResult) {
            Toast.makeText(activity, com.renvotro.tsd.R.string.update_cancelled, Toast.LENGTH_LONG)
                .show()
            if (finishOnDone) {
                activity.checkForUpdate()
            }
        } else if (result is ErrorResult) {
            Toast.makeText(
                activity,
                activity.getString(com.renvotro.tsd.R.string.update_error, result.message),
                Toast.LENGTH_LONG
            ).show()
            if (finishOnDone) {
                activity.checkForUpdate()
            }
        }
    }
}

/*
 * Does background work for the nomenclature reference screen: mode 0 only reapplies the filter,
 * and any other mode syncs the reference file from the server. The sync fetches a version manifest
 * and skips the download when the manifest's sha256 equals the stored checksum and the reference
 * file exists. Otherwise it downloads to a temp file, checks the checksum and the base id, and
 * posts the JSON to the UI thread through ReferenceLoadRunnable. The sync branch ends by posting
 * the status message to the UI thread, and that message stays empty when the JSON was handed over
 * for loading.
 */
package com.renvotro.tsd

import com.renvotro.tsd.net.NomenclatureSyncApi
import java.io.File

/** Фоновая работа экрана синхронизации. */
class ReferenceSyncTask internal constructor(private val activity: NomenclatureReferenceActivity, private val mode: Int) :
    Runnable {
    override fun run() {
        when (mode) {
            0 -> activity.applyFilter()
            else -> {
                val sp = activity.prefs
                val ownBaseRef: String = NomenclatureSyncApi.ownBaseRef(sp.serverUrl, sp.wsBaseId)
                var ownBaseFinal = ownBaseRef
                val serverBaseRef: String = ownBaseRef
                var message = ""
                val manifest: NomenclatureSyncApi.VersionResult = NomenclatureSyncApi.fetchVersion(activity, serverBaseRef)
                if (manifest.status === NomenclatureSyncApi.Status.OK && manifest.manifest != null) {
                    val m = manifest.manifest
                    var storedSha = ""
                    // The stored checksum is read only when the manifest gives one. A missing file
                    // or a read error leaves it empty, which forces a download.
                    if (m.sha256.isNotEmpty()) {
                        try {
                            if (activity.checksumFile().exists()) {
                                storedSha = activity.checksumFile().readText(Charsets.UTF_8)
                                    .trim()
                            }
                        } catch (ignored: Exception) {
                        }
                    }
                    val stored = storedSha
                    if (m.sha256.isNotEmpty() && m.sha256 == stored && activity.referenceFile().exists()) {
                        message = activity.getString(R.string.reference_sync_uptodate)
                    } else {
                        // The temp file sits beside the reference file and is deleted after the
                        // download, whatever the outcome.
                        val tmp = File(activity.referenceFile().getAbsolutePath() + ".server.tmp")
                        val dl: NomenclatureSyncApi.DownloadResult = NomenclatureSyncApi.download(activity, tmp, serverBaseRef)
                        if (dl.ok) {
                            // A manifest without sha256 accepts any download, and a mismatch
                            // rejects the file without reading it.
                            if (m.sha256.isNotEmpty() && dl.sha256 != m.sha256) {
                                message = activity.getString(R.string.reference_sync_badsum)
                            } else {
                                try {
                                    val sync = tmp.readText(Charsets.UTF_8)
                                    val fileBase = NomenclatureSyncApi.fileBase(sync)
                                    // When no own base is configured, the manifest's base is used
                                    // instead.
                                    if (ownBaseFinal.isEmpty()) ownBaseFinal = m.base
                                    // The base check is skipped if either side is empty and
                                    // ignores case, so a file base of "B1" passes against "b1".
                                    if (fileBase.isNotEmpty() && ownBaseFinal.isNotEmpty() && !fileBase.equals(ownBaseFinal, ignoreCase = true)) {
                                        message = activity.getString(R.string.reference_sync_wrongbase, fileBase)
                                    } else {
                                        val json = sync
                                        activity.runOnUiThread(ReferenceLoadRunnable(json, activity))
                                    }
                                } catch (e: Exception) {
                                    // An exception without a message reports "read".
                                    message = e.message ?: "read"
                                }
                            }
                        } else {
                            message = activity.getString(R.string.reference_sync_error, dl.error)
                        }
                        tmp.delete()
                    }
                } else if (manifest.status === NomenclatureSyncApi.Status.NO_FILE) {
                    message = activity.getString(R.string.reference_sync_nofile)
                } else {
                    message = activity.getString(R.string.reference_sync_error, manifest.error)
                }
                val text = message
                // This constructor, with the activity first, carries the status text, while the
                // one at 118 carries the JSON.
                activity.runOnUiThread(ReferenceLoadRunnable(activity, text))
            }
        }
    }
}

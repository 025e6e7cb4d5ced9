package sync

import com.renvotro.tsd.update.UpdateManifest

/** A newer version to offer; forced when the installed version is below the manifest's minimum. */
data class SyncPayload(val manifest: UpdateManifest, val forced: Boolean)

package results

import java.io.File

/** Outcome of an update download. */
sealed class DownloadResult

/** The downloaded file, its checksum verified. */
data class FileResult(val file: File) : DownloadResult()

data class ErrorResult(val message: String) : DownloadResult()

/** The file did not match the expected checksum and was deleted. */
object CancelledResult : DownloadResult()

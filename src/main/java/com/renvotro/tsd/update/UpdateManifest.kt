/*
 * Holds one update's version, apkFile, sha256 hash, byte size, notes and minVersionCode.
 */
package com.renvotro.tsd.update

data class UpdateManifest(
    val versionCode: Int,
    val versionName: String,
    val apkFile: String,
    val sha256: String,
    val sizeBytes: Long,
    val notes: String,
    val minVersionCode: Int,
)

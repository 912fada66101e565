package com.solsario.shared.datamodels.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Response sent from the server when a client checks for updates.
 * Contains download URLs, file checksums, and release notes.
 *
 * @property latestVersion The latest version of the app available on the server
 * @property downloadUrl Download URLs for the latest version
 * @property checksum Checksums of the downloadable files
 * @property releaseNotes Description of what's new in this version
 * @property mandatory Whether this is a mandatory update; defaults to false when absent
 */
@Serializable
data class UpdateCheckResponse(
    @SerialName("latest_version")
    val latestVersion: String,

    @SerialName("download_url")
    val downloadUrl: DownloadUrls,

    @SerialName("checksum")
    val checksum: Checksums,

    @SerialName("release_notes")
    val releaseNotes: String,

    @SerialName("mandatory")
    val mandatory: Boolean = false
)

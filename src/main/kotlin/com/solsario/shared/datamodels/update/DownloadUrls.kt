/*
 * Per-platform download URLs; unlike Checksums, both must be present.
 */
package com.solsario.shared.datamodels.update

import kotlinx.serialization.Serializable

@Serializable
data class DownloadUrls(
    val mac: String,
    val windows: String
)

/*
 * Per-platform checksums for mac and windows, each null when absent.
 */
package com.solsario.shared.datamodels.update

import kotlinx.serialization.Serializable

@Serializable
data class Checksums(
    val mac: String? = null,
    val windows: String? = null
)

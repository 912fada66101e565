/*
 * Holds one rune for kotlinx serialization; the raw fields default to null, so input that omits
 * them still decodes.
 */
package com.solsario.shared.datamodels.riot

import kotlinx.serialization.Serializable

@Serializable
data class RuneDetailDto(
    val id: Int,
    val displayName: String,
    val rawDescription: String? = null,
    val rawDisplayName: String? = null
)

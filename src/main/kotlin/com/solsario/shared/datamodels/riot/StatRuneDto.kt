/*
 * Serializable rune entry: id must be present, the description may be absent.
 */
package com.solsario.shared.datamodels.riot

import kotlinx.serialization.Serializable

@Serializable
data class StatRuneDto(
    val id: Int,
    val rawDescription: String? = null
)

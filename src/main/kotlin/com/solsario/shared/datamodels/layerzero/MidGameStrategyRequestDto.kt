/*
 * Serializable request whose prompt, riotData and lang are all required.
 */
package com.solsario.shared.datamodels.layerzero

import kotlinx.serialization.Serializable

@Serializable
data class MidGameStrategyRequestDto(
    val prompt: String,
    val riotData: String,
    val lang: String
)

/*
 * Serializable game mode, elapsed time and version; each field is null when absent.
 */
package com.solsario.shared.datamodels.riot

import kotlinx.serialization.Serializable

@Serializable
data class GameDataDto(
    val gameMode: String? = null,
    val gameTime: Double? = null,
    val gameVersion: String? = null
)

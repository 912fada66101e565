/*
 * Body for opening a match session; no field has a default, so all six must be given, though
 * riotId and region may be null.
 */
package com.solsario.shared.datamodels.session

import kotlinx.serialization.Serializable

@Serializable
data class SessionOpenRequestDto(
    val role: String,
    val elo: String,
    val outputLanguage: String,
    val riotId: String?,
    val region: String?,
    val locale: String
)

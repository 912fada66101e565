/*
 * Session-open reply; both session id and elo must be present when decoding.
 */
package com.solsario.shared.datamodels.session

import kotlinx.serialization.Serializable

@Serializable
data class SessionOpenResponseDto(
    val sessionId: String,
    val elo: String
)

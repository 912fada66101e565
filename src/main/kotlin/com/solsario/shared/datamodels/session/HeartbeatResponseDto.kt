/*
 * Heartbeat reply holding one optional status string, null when absent.
 */
package com.solsario.shared.datamodels.session

import kotlinx.serialization.Serializable

@Serializable
data class HeartbeatResponseDto(val status: String? = null)

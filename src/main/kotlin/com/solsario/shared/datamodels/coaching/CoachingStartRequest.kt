/*
 * Serializable body naming the match session whose coaching starts.
 */
package com.solsario.shared.datamodels.coaching

import kotlinx.serialization.Serializable

@Serializable
data class CoachingStartRequest(val matchSessionId: String)

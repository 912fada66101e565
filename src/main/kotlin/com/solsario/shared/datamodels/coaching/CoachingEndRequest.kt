/*
 * Serializable body naming the match session whose coaching ends.
 */
package com.solsario.shared.datamodels.coaching

import kotlinx.serialization.Serializable

@Serializable
data class CoachingEndRequest(val matchSessionId: String)

package com.solsario.shared.datamodels.advice

import kotlinx.serialization.Serializable

/**
 * Serializable record of the user's feedback on one advice item.
 *
 * [matchId], [timestamp], [adviceJson], [userRole] and [outcome] are
 * required on the wire. The remaining fields are optional and default to
 * `null` when absent.
 */
@Serializable
data class AdviceFeedbackDto(
    val matchId: String,
    val timestamp: Double,
    val adviceJson: String,
    val userRole: String,
    val outcome: String,
    val rating: Int? = null,
    val itemizationRating: Int? = null,
    val adviceRating: Int? = null,
    val gamePhase: String? = null,
    val situationFingerprint: String? = null,
    /**
     * Optional free-text note from the user; `null` when none was given.
     */
    val freeText: String? = null
)

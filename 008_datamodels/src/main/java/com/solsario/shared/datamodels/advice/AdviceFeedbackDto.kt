package com.solsario.shared.datamodels.advice

import kotlinx.serialization.Serializable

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
    val freeText: String? = null
)

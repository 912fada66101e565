/*
 * Beta access answer: approved must be present, reason may be null.
 */
package com.solsario.shared.datamodels.session

import kotlinx.serialization.Serializable

@Serializable
data class BetaCheckResponse(
    val approved: Boolean,
    val reason: String? = null
)

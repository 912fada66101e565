/*
 * Serializable holder of five optional ability entries: passive, q, w, e and r.
 */
package com.solsario.shared.datamodels.riot

import kotlinx.serialization.Serializable

/**
 * Null defaults let decoded input omit any slot without failing.
 */
@Serializable
data class AbilitiesDto(
    val passive: AbilityDto? = null,
    val q: AbilityDto? = null,
    val w: AbilityDto? = null,
    val e: AbilityDto? = null,
    val r: AbilityDto? = null
)

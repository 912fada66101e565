/*
 * Serializable ability entry; both fields are optional and default to null.
 */
package com.solsario.shared.datamodels.riot

import kotlinx.serialization.Serializable

@Serializable
data class AbilityDto(
    val abilityLevel: Int? = null,
    val displayName: String? = null
)

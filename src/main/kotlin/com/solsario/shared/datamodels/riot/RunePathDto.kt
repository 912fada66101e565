/*
 * Serializable pair of a rune path's numeric id and display name.
 */
package com.solsario.shared.datamodels.riot

import kotlinx.serialization.Serializable

@Serializable
data class RunePathDto(val id: Int, val displayName: String)

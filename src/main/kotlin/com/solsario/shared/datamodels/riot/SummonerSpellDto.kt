/*
 * Serializable spell with only an optional display name, null when absent.
 */
package com.solsario.shared.datamodels.riot

import kotlinx.serialization.Serializable

@Serializable
data class SummonerSpellDto(val displayName: String? = null)

/*
 * Holds two optional spell slots; either one decodes to null when missing.
 */
package com.solsario.shared.datamodels.riot

import kotlinx.serialization.Serializable

@Serializable
data class SummonerSpellsDto(
    val summonerSpellOne: SummonerSpellDto? = null,
    val summonerSpellTwo: SummonerSpellDto? = null
)

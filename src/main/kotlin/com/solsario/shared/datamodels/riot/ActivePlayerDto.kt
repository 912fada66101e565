/*
 * Holds one active player's snapshot for kotlinx.serialization; every field is nullable and
 * defaults to null, so keys missing from the input decode as null rather than failing.
 */
package com.solsario.shared.datamodels.riot

import kotlinx.serialization.Serializable

@Serializable
data class ActivePlayerDto(
    val summonerName: String? = null,
    val riotId: String? = null,
    val riotIdGameName: String? = null,
    val riotIdTagLine: String? = null,
    val level: Int? = null,
    val currentGold: Double? = null,
    val championStats: ChampionStatsDto? = null,
    val fullRunes: FullRunesDto? = null,
    val abilities: AbilitiesDto? = null
)

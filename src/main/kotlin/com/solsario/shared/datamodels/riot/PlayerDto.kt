package com.solsario.shared.datamodels.riot

import kotlinx.serialization.Serializable

/**
 * Representa um jogador no jogo
 */
@Serializable
data class PlayerDto(
    val championName: String? = null,
    val summonerName: String? = null,
    val riotId: String? = null,
    val riotIdGameName: String? = null,
    val riotIdTagLine: String? = null,
    val summonerSpells: SummonerSpellsDto? = null,
    val team: String? = null,
    val level: Int? = null,
    val scores: PlayerScoresDto? = null,
    val isDead: Boolean? = null,
    val position: String? = null,
    val championStats: ChampionStatsDto? = null,
    val items: List<ItemDto> = emptyList(),
    val runes: RunesDto? = null
)

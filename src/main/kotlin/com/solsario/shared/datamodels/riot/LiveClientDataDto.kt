package com.solsario.shared.datamodels.riot

import kotlinx.serialization.Serializable

/**
 * Body of the Live Client's GET /liveclientdata/allgamedata.
 */
@Serializable
data class LiveClientDataDto(
    val activePlayer: ActivePlayerDto? = null,
    val allPlayers: List<PlayerDto> = emptyList(),
    val events: EventsDto? = null,
    val gameData: GameDataDto? = null
)

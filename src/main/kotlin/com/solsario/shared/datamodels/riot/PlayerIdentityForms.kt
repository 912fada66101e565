@file:JvmName("PlayerIdentityForms")

package com.solsario.shared.datamodels.riot

/**
 * Call forms of [identity] and [matchesActivePlayer] used by the rule engines.
 */
fun getIdentity(player: PlayerDto): String? = player.identity

@JvmName("identityOf")
fun PlayerDto.getIdentity(): String? = identity

fun matchesActivePlayer(player: PlayerDto, activePlayer: ActivePlayerDto?): Boolean =
    player.matchesActivePlayer(activePlayer)

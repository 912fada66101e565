package com.solsario.shared.datamodels.riot

/**
 * Safe extension to get the most unique identity of a player available.
 * Prefer Riot ID over legacy summoner name.
 */
val ActivePlayerDto.identity: String?
    get() = riotId ?: summonerName

val PlayerDto.identity: String?
    get() = riotId ?: summonerName

/**
 * Extension to check if a PlayerDto matches an active player by Riot ID, or by summoner name.
 */
fun PlayerDto.matchesActivePlayer(activePlayer: ActivePlayerDto?): Boolean {
    if (activePlayer == null) return false
    
    // 1. Compare Riot ID if both have it
    if (riotId != null && activePlayer.riotId != null) {
        // When both Riot IDs exist they alone decide the result; a mismatch never falls through to
        // the summoner name check.
        return riotId == activePlayer.riotId
    }
    
    // 2. Fallback to summonerName
    if (summonerName != null && activePlayer.summonerName != null) {
        return summonerName == activePlayer.summonerName
    }
    
    // Players with no identifier present on both sides never match.
    return false
}

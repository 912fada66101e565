/*
 * A closed set of check outcomes, so a when over them needs no else; Denied's reason may be null.
 */
package com.solsario.app.viewmodel

sealed interface BetaCheckState {
    data object Loading : BetaCheckState
    data class Approved(val summonerName: String) : BetaCheckState
    data class Denied(val reason: String?) : BetaCheckState
    data object NoLeagueClient : BetaCheckState
    data class Error(val message: String) : BetaCheckState
}

/*
 * Folds each emitted MatchState into the view model's UI state. A MatchEnded state is handed to
 * the view model as a MatchEnded intent and is not stored. For an Active state it also derives a
 * role label and a game phase from the live match data and keeps them beside the state.
 */
package com.solsario.app.viewmodel

import com.solsario.shared.core.usecase.MatchState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

// ─── Match state flow collector ─────────────────────────────────────────────

internal class MatchStateCollector(
    private val viewModel: MatchOverlayViewModel,
) : FlowCollector<MatchState> {
    override suspend fun emit(state: MatchState) {
        if (state is MatchState.MatchEnded) {
            viewModel.dispatch(MatchOverlayIntent.MatchEnded)
            return
        }
        viewModel._uiState.update { uiState ->
            var u = uiState.copy(matchState = state)
            // Extract detected role and phase when match is active
            if (state is MatchState.Active) {
                val activePlayer = state.data.activePlayer
                // The current player is the one whose summonerName equals the active player's. No
                // match leaves the position null, which maps to "player".
                val currentPlayer = state.data.allPlayers.find {
                    it.summonerName == activePlayer?.summonerName
                }
                val pos = currentPlayer?.position
                val role = when (pos) {
                    "TOP"     -> "top"
                    "JUNGLE"  -> "jungle"
                    "MIDDLE"  -> "mid"
                    "BOTTOM"  -> "adc"
                    "UTILITY" -> "support"
                    else      -> "player"
                }
                val gameTime = state.data.gameData?.gameTime ?: 0.0
                // Thresholds are 900 and 1800. For example, a gameTime of 1200.0 fails the first
                // test and passes the second, giving "mid". Missing gameData counts as 0.0, giving
                // "early".
                val phase = when {
                    gameTime < 15 * 60 -> "early"
                    gameTime < 30 * 60 -> "mid"
                    else               -> "late"
                }
                // Non-Active states skip this step, so the previous role and phase stay in the UI
                // state.
                u = u.copy(lastUserRole = role, lastGamePhase = phase)
            }
            u
        }
    }
}

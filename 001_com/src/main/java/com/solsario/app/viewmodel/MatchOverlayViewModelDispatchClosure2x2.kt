package com.solsario.app.viewmodel

import com.solsario.app.setGameVersion
import com.solsario.shared.core.usecase.MatchState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Collects [MatchState] updates and maps them to [MatchOverlayUiState] fields.
 *
 * - [MatchState.MatchEnded] → dispatches [MatchOverlayIntent.MatchEnded].
 * - [MatchState.Active] → updates [MatchOverlayUiState.currentMatch], extracts role/phase
 *   and the last build plan cache.
 * - All other states → updates [MatchOverlayUiState.currentMatch].
 */
internal class MatchOverlayViewModelDispatchClosure2x2(
    private val viewModel: MatchOverlayViewModel,
) : FlowCollector<MatchState> {

    override suspend fun emit(value: MatchState) {
        when (value) {
            is MatchState.MatchEnded -> {
                viewModel.dispatch(MatchOverlayIntent.MatchEnded)
            }
            else -> {
                viewModel._uiState.update { current ->
                    var newState = current.copy(currentMatch = value)
                    if (value is MatchState.Active) {
                        val matchData = value.data
                        val activeName = matchData.activePlayer?.summonerName
                        val currentPlayerData = matchData.allPlayers
                            .firstOrNull { p -> p.summonerName == activeName }
                        val role = when (currentPlayerData?.position) {
                            "TOP" -> "top"
                            "JUNGLE" -> "jungle"
                            "MIDDLE" -> "mid"
                            "BOTTOM" -> "adc"
                            "UTILITY" -> "support"
                            else -> "player"
                        }
                        // Phase: derive from in-game clock (matchData.gameData.gameTime is in seconds)
                        val gameTimeSec = matchData.gameData?.gameTime ?: 0.0
                        val phase = when {
                            gameTimeSec < 15 * 60 -> "early"
                            gameTimeSec < 30 * 60 -> "mid"
                            else -> "late"
                        }
                        // Propagate game version for item icon loading
                        val version = matchData.gameData?.gameVersion.orEmpty()
                        if (version.isNotEmpty()) {
                            setGameVersion(version)
                        }
                        newState = newState.copy(
                            currentPlayerRole = role,
                            gamePhase = phase,
                            lastBuildPlanCache = value.lastBuildPlanCache,
                        )
                    }
                    newState
                }
            }
        }
    }
}

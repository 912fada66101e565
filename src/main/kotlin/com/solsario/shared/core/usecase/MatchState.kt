/*
 * Models each match phase as a closed set of cases, so a `when` over MatchState must handle every
 * one of them. Only Active carries live game data; its advice list and build-plan cache default to
 * empty, and its macro strategy defaults to null.
 */
package com.solsario.shared.core.usecase

import com.solsario.shared.core.engine.role.RoleAdvice
import com.solsario.shared.datamodels.advice.BuildStepDto
import com.solsario.shared.datamodels.layerzero.LayerZeroResponse
import com.solsario.shared.datamodels.riot.LiveClientDataDto

/**
 * Estado canónico del match.
 * Sin dependencias Android.
 */
sealed interface MatchState {

    data class UnsupportedRegion(val regionCode: String, val regionName: String) : MatchState

    data object Lobby : MatchState
    data object Searching : MatchState

    /**
     * Advice, strategy and the build card are optional, so an Active state can be built from the
     * live data alone.
     */
    data class Active(
        val data: LiveClientDataDto,
        val roleAdvices: List<RoleAdvice> = emptyList(),
        val macroStrategy: LayerZeroResponse? = null,
        val showBuildCard: Boolean = false,
        val lastBuildPlanCache: List<BuildStepDto> = emptyList()
    ) : MatchState

    data object MatchEnded : MatchState

    data class Error(val message: String) : MatchState
}

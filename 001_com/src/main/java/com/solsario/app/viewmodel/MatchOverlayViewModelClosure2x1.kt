package com.solsario.app.viewmodel

import com.solsario.shared.core.update.UpdateState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Collects [UpdateState] updates into [MatchOverlayUiState.updateState].
 */
internal class MatchOverlayViewModelClosure2x1(
    private val viewModel: MatchOverlayViewModel,
) : FlowCollector<UpdateState> {

    override suspend fun emit(value: UpdateState) {
        viewModel._uiState.update { it.copy(updateState = value) }
    }
}

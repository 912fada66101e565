/*
 * Replaces the UI state's updateState with each emitted value; update retries its copy on
 * contention, so concurrent writers aren't lost.
 */
package com.solsario.app.viewmodel

import com.solsario.shared.core.update.UpdateState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

// ─── Update flow collector ──────────────────────────────────────────────────
internal class UpdateStateCollector(
    private val viewModel: MatchOverlayViewModel,
) : FlowCollector<UpdateState> {
    override suspend fun emit(state: UpdateState) {
        viewModel._uiState.update { it.copy(updateState = state) }
    }
}

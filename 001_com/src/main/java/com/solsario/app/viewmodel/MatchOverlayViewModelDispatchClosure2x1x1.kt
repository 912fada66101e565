package com.solsario.app.viewmodel

import com.solsario.shared.core.usecase.QuotaState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Collects [QuotaState] updates into [MatchOverlayUiState.dailyQuota*].
 */
internal class MatchOverlayViewModelDispatchClosure2x1x1(
    private val viewModel: MatchOverlayViewModel,
) : FlowCollector<QuotaState> {

    override suspend fun emit(value: QuotaState) {
        viewModel._uiState.update {
            it.copy(
                dailyQuotaAccumulated = value.dailyAccumulatedSec,
                dailyQuotaCap = value.dailyCapSec,
            )
        }
    }
}

/*
 * Suspends while it collects the match monitor's quotaState flow, copying each emission's daily
 * accumulated and cap seconds into the UI state.
 */
package com.solsario.app.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

// ─── Quota collection ───────────────────────────────────────────────────────

internal class QuotaCollector(
    private val viewModel: MatchOverlayViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.matchMonitorUseCase.quotaState.collect { quota ->
            viewModel._uiState.update {
                // Only the two quota fields change, and copy keeps every other field.
                it.copy(
                    dailyAccumulatedSec = quota.dailyAccumulatedSec,
                    dailyCapSec = quota.dailyCapSec,
                )
            }
        }
    }
}

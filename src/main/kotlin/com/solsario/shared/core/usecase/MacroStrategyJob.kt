/*
 * Runs as a coroutine block. It streams the backend's advice for one strategy request into a
 * MacroStrategyEventCollector, which shares the monitor's strategy, engine and generated-flag
 * references, and then releases the in-flight flag.
 */
package com.solsario.shared.core.usecase

import com.solsario.shared.core.engine.role.RoleRuleEngine
import com.solsario.shared.datamodels.advice.AdviceRequestDto
import com.solsario.shared.datamodels.layerzero.LayerZeroResponse

import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.atomic.AtomicReference

internal class MacroStrategyJob(
    private val useCase: MatchMonitorUseCase,
    private val request: AdviceRequestDto,
    private val hasGeneratedStrategy: AtomicReference<Boolean?>,
    private val strategyInFlight: AtomicReference<Boolean?>,
    private val currentMacroStrategy: AtomicReference<LayerZeroResponse?>,
    private val roleRuleEngine: AtomicReference<RoleRuleEngine?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The in-flight flag is cleared however the stream ends.
        try {
            useCase.backendAdviceClient.generateAdviceStream(request)
                .collect(MacroStrategyEventCollector(useCase, currentMacroStrategy, roleRuleEngine, hasGeneratedStrategy))
        } catch (e: Exception) {
            // Any exception marks the strategy as not generated, so the monitor loop can request
            // it again. This includes the CancellationException raised when geminiJob is
            // cancelled.
            hasGeneratedStrategy.set(false)
        } finally {
            strategyInFlight.set(false)
        }
    }
}

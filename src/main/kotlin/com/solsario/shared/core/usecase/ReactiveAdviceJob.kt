/*
 * Runs one reactive advice request and feeds the stream to a ReactiveAdviceEventCollector that
 * shares this job's references and game time. A thrown exception, including one raised inside the
 * collector, marks the strategy as not generated. Unlike the pre-game jobs, it does not reset the
 * client's cooldown.
 */
package com.solsario.shared.core.usecase

import com.solsario.shared.core.engine.role.RoleRuleEngine
import com.solsario.shared.core.ui.BuildCardTracker
import com.solsario.shared.datamodels.advice.AdviceRequestDto
import com.solsario.shared.datamodels.layerzero.LayerZeroResponse

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope

internal class ReactiveAdviceJob(
    private val useCase: MatchMonitorUseCase,
    private val request: AdviceRequestDto,
    private val hasGeneratedStrategy: AtomicReference<Boolean?>,
    private val strategyInFlight: AtomicReference<Boolean?>,
    private val gameTime: Double,
    private val currentMacroStrategy: AtomicReference<LayerZeroResponse?>,
    private val roleRuleEngine: AtomicReference<RoleRuleEngine?>,
    private val buildCardTracker: AtomicReference<BuildCardTracker?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // collect suspends until the stream completes or throws, so the in-flight flag stays
            // set for the whole run.
            useCase.backendAdviceClient.generateAdviceStream(request).collect(
                ReactiveAdviceEventCollector(
                    useCase,
                    gameTime,
                    currentMacroStrategy,
                    roleRuleEngine,
                    buildCardTracker,
                    hasGeneratedStrategy,
                )
            )
        } catch (e: Exception) {
            // Only the generated flag is cleared; reported stream errors reach the same state
            // through the collector.
            hasGeneratedStrategy.set(false)
        } finally {
            // The in-flight flag is cleared however the stream ends.
            strategyInFlight.set(false)
        }
    }
}

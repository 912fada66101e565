/*
 * Collects coach stream events for the pre-game strategy request. Voice summaries are held in
 * pendingPreGameVoice instead of being spoken. A completed strategy is always stored and marks the
 * strategy as generated, even when its build plan is empty. A stream error clears that flag and
 * resets the backend advice client's cooldown. gameTime is fixed when the collector is built and
 * is handed to the build card tracker.
 */
package com.solsario.shared.core.usecase

import com.solsario.shared.core.engine.role.RoleRuleEngine
import com.solsario.shared.core.ui.BuildCardTracker
import com.solsario.shared.datamodels.advice.CoachStreamEvent
import com.solsario.shared.datamodels.layerzero.LayerZeroResponse

import kotlinx.coroutines.flow.FlowCollector
import java.util.concurrent.atomic.AtomicReference

internal class PreGameStrategyEventCollector(
    private val pendingPreGameVoice: AtomicReference<String?>,
    private val hasGeneratedStrategy: AtomicReference<Boolean?>,
    private val currentMacroStrategy: AtomicReference<LayerZeroResponse?>,
    private val useCase: MatchMonitorUseCase,
    private val roleRuleEngine: AtomicReference<RoleRuleEngine?>,
    private val buildCardTracker: AtomicReference<BuildCardTracker?>,
    private val gameTime: Double
) : FlowCollector<CoachStreamEvent> {
    override suspend fun emit(event: CoachStreamEvent) {
        when (event) {
            is CoachStreamEvent.VoiceReady ->
                pendingPreGameVoice.set(event.voiceSummary)

            is CoachStreamEvent.StrategyComplete -> {
                // Set before the other updates, so the flag is true even when the response carries
                // no build plan.
                hasGeneratedStrategy.set(true)
                currentMacroStrategy.set(event.response)
                useCase.currentItemCatalogNames.addAll(event.response.fullBuildOrder)
                useCase.currentItemCatalogNames.addAll(event.response.buildPlan.map { it.item })
                roleRuleEngine.get()?.updateBuildOrder(event.response.fullBuildOrder, event.response.fullBuildOrderIds)
                if (event.response.buildPlan.isNotEmpty()) {
                    // A strategy with a non-empty build plan must not arrive before the tracker
                    // reference is set, since `!!` throws NullPointerException on null.
                    buildCardTracker.get()!!.onStrategy(gameTime)
                }
            }

            is CoachStreamEvent.PreemptiveCacheUpdate ->
                useCase.preemptiveCache.store(event.advices)

            is CoachStreamEvent.StreamError -> {
                // Both resets undo state from the failed stream: the strategy counts as not
                // generated again, and the client's cooldown is cleared.
                hasGeneratedStrategy.set(false)
                useCase.backendAdviceClient.resetCooldown()
            }

            else -> {}
        }
    }
}

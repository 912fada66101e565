/*
 * Routes coach stream events arriving during a match into state shared with MatchMonitorUseCase
 * and the atomic references passed in. Voice summaries are spoken at once. A completed strategy
 * updates the stored macro strategy, the item-name set and the role engine's build order. Cache
 * updates go to the preemptive cache, a stream error clears the generated-strategy flag, and other
 * event types are ignored.
 */
package com.solsario.shared.core.usecase

import com.solsario.shared.core.engine.role.RoleRuleEngine
import com.solsario.shared.datamodels.advice.CoachStreamEvent
import com.solsario.shared.datamodels.layerzero.LayerZeroResponse

import kotlinx.coroutines.flow.FlowCollector
import java.util.concurrent.atomic.AtomicReference

internal class MacroStrategyEventCollector(
    private val useCase: MatchMonitorUseCase,
    private val currentMacroStrategy: AtomicReference<LayerZeroResponse?>,
    private val roleRuleEngine: AtomicReference<RoleRuleEngine?>,
    private val hasGeneratedStrategy: AtomicReference<Boolean?>
) : FlowCollector<CoachStreamEvent> {
    override suspend fun emit(event: CoachStreamEvent) {
        when (event) {
            is CoachStreamEvent.VoiceReady ->
                useCase.speak(event.voiceSummary)

            is CoachStreamEvent.StrategyComplete -> {
                // Only a non-empty build plan replaces the stored strategy and plan cache, so an
                // empty response keeps the previous plan while its full build order is still
                // merged below.
                if (event.response.buildPlan.isNotEmpty()) {
                    currentMacroStrategy.set(event.response)
                    useCase.lastBuildPlanCache = event.response.buildPlan
                    useCase.currentItemCatalogNames.addAll(event.response.buildPlan.map { it.item })
                }
                useCase.currentItemCatalogNames.addAll(event.response.fullBuildOrder)
                // If no role engine has been set yet, the build order update is skipped.
                roleRuleEngine.get()?.updateBuildOrder(event.response.fullBuildOrder, event.response.fullBuildOrderIds)
            }

            is CoachStreamEvent.PreemptiveCacheUpdate ->
                useCase.preemptiveCache.store(event.advices)

            is CoachStreamEvent.StreamError ->
                hasGeneratedStrategy.set(false)

            else -> {}
        }
    }
}

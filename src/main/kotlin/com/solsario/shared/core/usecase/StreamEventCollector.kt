package com.solsario.shared.core.usecase

import com.solsario.shared.core.engine.role.RoleAdvice
import com.solsario.shared.core.engine.role.RoleRuleEngine
import com.solsario.shared.core.ui.BuildCardTracker
import com.solsario.shared.datamodels.advice.CoachStreamEvent
import com.solsario.shared.datamodels.layerzero.LayerZeroResponse
import com.solsario.shared.datamodels.riot.LiveClientDataDto

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

// Handles each backend coach stream event and publishes the resulting match state.
internal class StreamEventCollector(
    private val useCase: MatchMonitorUseCase,
    private val currentMacroStrategy: AtomicReference<LayerZeroResponse?>,
    private val roleRuleEngine: AtomicReference<RoleRuleEngine?>,
    private val buildCardTracker: AtomicReference<BuildCardTracker?>,
    private val gameTime: Double,
    private val isDead: Boolean,
    private val channelFlow: ProducerScope<MatchState>,
    private val data: LiveClientDataDto,
    private val roleAdvices: List<RoleAdvice>,
    private val hasGeneratedStrategy: AtomicReference<Boolean?>,
) : FlowCollector<CoachStreamEvent> {
    /**
     * Game time, death state, live data and role advice are fixed when this collector is built, so
     * every state it sends reflects that snapshot rather than the moment the event arrives.
     */
    override suspend fun emit(event: CoachStreamEvent) {
        when (event) {
            is CoachStreamEvent.VoiceReady -> useCase.speak(event.voiceSummary)
            is CoachStreamEvent.StrategyComplete -> {
                // Only take the build plan from the response when it is non-empty.
                if (event.response.buildPlan.isNotEmpty()) {
                    // An empty build plan leaves the earlier response stored, so later renders
                    // still use the last strategy that had items.
                    currentMacroStrategy.set(event.response)
                    useCase.lastBuildPlanCache = event.response.buildPlan  // keep cache fresh
                    // Add the recommended items to the item catalog.
                    useCase.currentItemCatalogNames.addAll(event.response.buildPlan.map { it.item })
                }
                // Always merge the full build order into the item catalog.
                useCase.currentItemCatalogNames.addAll(event.response.fullBuildOrder)
                // Runs even when the build plan is empty, so the engine always sees the newest
                // full build order.
                roleRuleEngine.get()?.updateBuildOrder(
                    event.response.fullBuildOrder,
                    event.response.fullBuildOrderIds,
                )
                // Called before shouldShow so the visibility check sees the time of the newest
                // non-empty plan.
                if (event.response.buildPlan.isNotEmpty()) buildCardTracker.get()!!.onStrategy(gameTime)
                // The build card is shown when the tracker allows it and a build plan
                // is available, either in the current strategy or in the cache.
                val trackerShowCard = currentMacroStrategy.get()?.buildPlan?.isNotEmpty() == true
                val showBuildCard = buildCardTracker.get()!!.shouldShow(gameTime, isDead) &&
                    (trackerShowCard || useCase.lastBuildPlanCache.isNotEmpty())
                // Without a build plan in the current strategy, render it with the cached build plan.
                val displayStrategy = when {
                    trackerShowCard -> currentMacroStrategy.get()
                    // The stored strategy is kept and only its build plan is swapped for the
                    // cached one.
                    currentMacroStrategy.get() != null && useCase.lastBuildPlanCache.isNotEmpty() ->
                        currentMacroStrategy.get()!!.copy(buildPlan = useCase.lastBuildPlanCache)
                    else -> currentMacroStrategy.get()
                }
                // Suspends until the state is accepted, which holds back the next stream event.
                channelFlow.send(
                    MatchState.Active(
                        data = data,
                        roleAdvices = roleAdvices,
                        macroStrategy = displayStrategy,
                        showBuildCard = showBuildCard,
                    )
                )
            }
            is CoachStreamEvent.PreemptiveCacheUpdate -> {
                // Store backend suggestions in the preemptive cache.
                useCase.preemptiveCache.store(event.advices)
            }
            is CoachStreamEvent.StreamError -> {
                // Only this flag is cleared; the stored strategy and caches stay as they were.
                hasGeneratedStrategy.set(false)
            }
            else -> {}
        }
    }
}

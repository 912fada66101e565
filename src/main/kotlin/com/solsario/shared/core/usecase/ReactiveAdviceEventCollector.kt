/*
 * Handles the events of a mid-game advice stream as a flow collector. Voice is spoken at once,
 * tagged with the given game time. A completed strategy with a non-empty build plan replaces the
 * current strategy and the cached plan, while its full build order always reaches the catalog and
 * the role rule engine. Unlike the pre-game jobs, a stream error here only clears
 * hasGeneratedStrategy and leaves the cooldown alone.
 */
package com.solsario.shared.core.usecase

import com.solsario.shared.core.engine.role.RoleRuleEngine
import com.solsario.shared.core.ui.BuildCardTracker
import com.solsario.shared.datamodels.advice.CoachStreamEvent
import com.solsario.shared.datamodels.layerzero.LayerZeroResponse
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.FlowCollector

/**
 * Applies streamed coach events to the use case state without emitting a [MatchState].
 */
internal class ReactiveAdviceEventCollector(
    private val useCase: MatchMonitorUseCase,
    private val gameTime: Double,
    private val currentMacroStrategy: AtomicReference<LayerZeroResponse?>,
    private val roleRuleEngine: AtomicReference<RoleRuleEngine?>,
    private val buildCardTracker: AtomicReference<BuildCardTracker?>,
    private val hasGeneratedStrategy: AtomicReference<Boolean?>,
) : FlowCollector<CoachStreamEvent> {
    override suspend fun emit(value: CoachStreamEvent) {
        when (value) {
            is CoachStreamEvent.VoiceReady ->
                useCase.speak(value.voiceSummary, gameTime = gameTime, source = "llm")

            is CoachStreamEvent.StrategyComplete -> {
                // A response with an empty plan keeps the previous strategy and cache, so an
                // update without steps does not wipe the shown build.
                if (value.response.buildPlan.isNotEmpty()) {
                    currentMacroStrategy.set(value.response)
                    useCase.lastBuildPlanCache = value.response.buildPlan
                    useCase.currentItemCatalogNames.addAll(value.response.buildPlan.map { it.item })
                }
                useCase.currentItemCatalogNames.addAll(value.response.fullBuildOrder)
                roleRuleEngine.get()?.updateBuildOrder(
                    value.response.fullBuildOrder,
                    value.response.fullBuildOrderIds,
                )
                // True if the cache holds a plan from this or an earlier response; e.g. an empty
                // plan after an earlier non-empty one still notifies the tracker.
                if (useCase.lastBuildPlanCache.isNotEmpty() || value.response.buildPlan.isNotEmpty()) {
                    // The !! throws when no tracker is set, and the exception propagates out of
                    // collect to the job's catch.
                    buildCardTracker.get()!!.onStrategy(gameTime)
                }
            }

            is CoachStreamEvent.PreemptiveCacheUpdate -> {
                useCase.preemptiveCache.store(value.advices)
            }

            is CoachStreamEvent.StreamError -> {
                // Only the flag is cleared, with no cooldown reset, and later events are still
                // collected.
                hasGeneratedStrategy.set(false)
            }

            else -> {}
        }
    }
}

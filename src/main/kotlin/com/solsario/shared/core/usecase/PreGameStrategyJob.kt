/*
 * Runs one pre-game strategy request and folds each streamed coach event into state shared through
 * atomic references and the use case. Voice text is held in pendingPreGameVoice rather than
 * spoken. A finished strategy is stored, its item names and build order go to the catalog and the
 * role rule engine, and preemptive advice is cached. A stream error event or a thrown exception
 * marks the strategy as not generated and resets the client's cooldown. The in-flight flag is
 * cleared in every case, so a caller that sets it before launching sees it drop once the job ends.
 */
package com.solsario.shared.core.usecase

import com.solsario.shared.core.engine.role.RoleRuleEngine
import com.solsario.shared.core.ui.BuildCardTracker
import com.solsario.shared.datamodels.advice.AdviceRequestDto
import com.solsario.shared.datamodels.advice.CoachStreamEvent
import com.solsario.shared.datamodels.layerzero.LayerZeroResponse

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope

/**
 * Implements a suspend function type so an instance can be passed wherever such a block is
 * accepted; gameTime is fixed at construction and used for every event.
 */
internal class PreGameStrategyJob(
    private val useCase: MatchMonitorUseCase,
    private val request: AdviceRequestDto,
    private val hasGeneratedStrategy: AtomicReference<Boolean?>,
    private val strategyInFlight: AtomicReference<Boolean?>,
    private val pendingPreGameVoice: AtomicReference<String?>,
    private val currentMacroStrategy: AtomicReference<LayerZeroResponse?>,
    private val roleRuleEngine: AtomicReference<RoleRuleEngine?>,
    private val buildCardTracker: AtomicReference<BuildCardTracker?>,
    private val gameTime: Double,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // collect runs the handler once per event, in stream order, and suspends until the
            // stream ends; anything thrown inside the handler reaches the catch below.
            useCase.backendAdviceClient.generateAdviceStream(request).collect { event ->
                when (event) {
                    is CoachStreamEvent.VoiceReady -> {
                        // The summary is stored, not spoken, and waits for whoever reads
                        // pendingPreGameVoice; a later VoiceReady overwrites it.
                        pendingPreGameVoice.set(event.voiceSummary)
                    }
                    is CoachStreamEvent.StrategyComplete -> {
                        // The flag is set before the updates below, so if a later step throws, the
                        // catch resets it to false.
                        hasGeneratedStrategy.set(true)
                        currentMacroStrategy.set(event.response)

                        // Both the full build order and the plan's item names are added, so the
                        // catalog names cover every item the response mentions.
                        useCase.currentItemCatalogNames.addAll(event.response.fullBuildOrder)
                        useCase.currentItemCatalogNames.addAll(event.response.buildPlan.map { it.item })

                        // An empty plan keeps the previous cache, so a response without steps does
                        // not erase an earlier plan.
                        if (event.response.buildPlan.isNotEmpty()) {
                            useCase.lastBuildPlanCache = event.response.buildPlan
                        }
                        // This is skipped while no rule engine is set.
                        roleRuleEngine.get()?.updateBuildOrder(
                            event.response.fullBuildOrder,
                            event.response.fullBuildOrderIds,
                        )
                        // True when this response has a plan or an earlier one was cached; e.g. an
                        // empty plan after a cached three-step plan still notifies the tracker.
                        val hasBuild = useCase.lastBuildPlanCache.isNotEmpty() || event.response.buildPlan.isNotEmpty()
                        if (hasBuild) {
                            // The !! throws when no tracker is set, and the catch handles that
                            // exception like a stream failure.
                            buildCardTracker.get()!!.onStrategy(gameTime)
                        }
                    }
                    is CoachStreamEvent.PreemptiveCacheUpdate -> {
                        useCase.preemptiveCache.store(event.advices)
                    }
                    is CoachStreamEvent.StreamError -> {
                        // A reported error leaves the same state as a thrown one, but collection
                        // continues with any further events.
                        hasGeneratedStrategy.set(false)
                        useCase.backendAdviceClient.resetCooldown()
                    }
                    else -> {}
                }
            }
        } catch (e: Exception) {
            // Request failures and handler failures both end here, leaving the strategy marked as
            // not generated.
            hasGeneratedStrategy.set(false)
            useCase.backendAdviceClient.resetCooldown()
        } finally {
            // The in-flight flag is cleared however the stream ends.
            strategyInFlight.set(false)
        }
    }
}

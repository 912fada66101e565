/*
 * Runs a mid-game strategy request and, on each finished strategy, pushes a fresh screen state
 * through a producer scope. Events update the same shared references as the other advice jobs.
 * Voice is spoken with source llm, a non-empty build plan becomes the current strategy, and the
 * build order reaches the catalog and the role rule engine. resolveDisplayStrategy then picks
 * which strategy to show and whether the build card is visible, using the death state captured
 * when the job was built. Failures also clear lastInitialStrategyFingerprint, and the in-flight
 * flag is always released.
 */
package com.solsario.shared.core.usecase

import com.solsario.shared.core.engine.role.RoleAdvice
import com.solsario.shared.core.engine.role.RoleRuleEngine
import com.solsario.shared.core.ui.BuildCardTracker
import com.solsario.shared.datamodels.advice.AdviceRequestDto
import com.solsario.shared.datamodels.advice.BuildStepDto
import com.solsario.shared.datamodels.advice.CoachStreamEvent
import com.solsario.shared.datamodels.layerzero.LayerZeroResponse
import com.solsario.shared.datamodels.riot.LiveClientDataDto
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope

/**
 * Streams the macro strategy from the backend and reflects each event in [channelFlow].
 *
 * On [CoachStreamEvent.StrategyComplete] a [MatchState.Active] is sent; on failure the
 * strategy is marked as not generated so it can be requested again.
 */
internal class StrategyJob(
    private val useCase: MatchMonitorUseCase,
    private val request: AdviceRequestDto,
    private val hasGeneratedStrategy: AtomicReference<Boolean?>,
    private val strategyInFlight: AtomicReference<Boolean?>,
    private val gameTime: Double,
    private val currentMacroStrategy: AtomicReference<LayerZeroResponse?>,
    private val roleRuleEngine: AtomicReference<RoleRuleEngine?>,
    private val buildCardTracker: AtomicReference<BuildCardTracker?>,
    private val savedBuildPlanCache: AtomicReference<List<BuildStepDto>?>,
    private val isDead: Boolean,
    private val channelFlow: ProducerScope<MatchState>,
    private val data: LiveClientDataDto,
    private val roleAdvices: List<RoleAdvice>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            useCase.backendAdviceClient.generateAdviceStream(request).collect { value ->
                when (value) {
                    is CoachStreamEvent.VoiceReady -> {
                        // Spoken immediately, stamped with the job's fixed game time.
                        useCase.speak(value.voiceSummary, gameTime = gameTime, source = "llm")
                    }
                    is CoachStreamEvent.StrategyComplete -> {
                        // An empty plan leaves the previous strategy and cache in place, so the
                        // screen keeps the last known build.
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

                        // True if a plan is cached from this or an earlier response, so the
                        // tracker is notified even for a response without steps.
                        if (useCase.lastBuildPlanCache.isNotEmpty() || value.response.buildPlan.isNotEmpty()) {
                            buildCardTracker.get()!!.onStrategy(gameTime)
                        }
                        // This reads currentMacroStrategy after the update above, so a response
                        // with an empty plan displays the previous strategy. savedBuildPlanCache
                        // and buildCardTracker must be set or !! throws, and the catch then treats
                        // the run as failed.
                        val (displayStrategy, showBuildCard) =
                            resolveDisplayStrategy(
                                currentMacroStrategy = currentMacroStrategy.get(),
                                lastBuildPlanCache = useCase.lastBuildPlanCache,
                                savedBuildPlanCache = savedBuildPlanCache.get()!!,
                                gameTime = gameTime,
                                isDead = isDead,
                                buildCardTracker = buildCardTracker.get()!!,
                            )
                        // send suspends while the producer's buffer is full, so no further events
                        // are read until the state is accepted; data and roleAdvices are the
                        // snapshot given at construction.
                        channelFlow.send(
                            MatchState.Active(
                                data = data,
                                roleAdvices = roleAdvices,
                                macroStrategy = displayStrategy,
                                showBuildCard = showBuildCard,
                                lastBuildPlanCache = useCase.lastBuildPlanCache,
                            ),
                        )
                    }
                    is CoachStreamEvent.PreemptiveCacheUpdate -> {
                        useCase.preemptiveCache.store(value.advices)
                    }
                    is CoachStreamEvent.StreamError -> {
                        hasGeneratedStrategy.set(false)
                        // The fingerprint is cleared together with the flag, so a reported error
                        // and a thrown exception leave the same state.
                        useCase.lastInitialStrategyFingerprint = null
                    }
                    else -> {}
                }
            }
        } catch (_: Exception) {
            // This covers failures from the request, the !! reads and channelFlow.send alike.
            hasGeneratedStrategy.set(false)
            useCase.lastInitialStrategyFingerprint = null
        } finally {
            strategyInFlight.set(false)
        }
    }
}

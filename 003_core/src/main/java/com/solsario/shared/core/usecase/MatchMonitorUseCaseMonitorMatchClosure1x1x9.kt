package com.solsario.shared.core.usecase

import com.solsario.shared.core.engine.role.RoleAdvice
import com.solsario.shared.core.engine.role.RoleRuleEngine
import com.solsario.shared.core.ui.BuildCardTracker
import com.solsario.shared.datamodels.advice.AdviceRequestDto
import com.solsario.shared.datamodels.layerzero.LayerZeroResponse
import com.solsario.shared.datamodels.riot.LiveClientDataDto

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope

// Collects the backend advice stream; a failure resets the generated-strategy flag
// and the in-flight flag is always cleared when collection ends.
internal class MatchMonitorUseCaseMonitorMatchClosure1x1x9(
    private val useCase: MatchMonitorUseCase,
    private val request: AdviceRequestDto,
    private val hasGeneratedStrategy: AtomicReference<Boolean?>,
    private val strategyInFlight: AtomicReference<Boolean?>,
    private val currentMacroStrategy: AtomicReference<LayerZeroResponse?>,
    private val roleRuleEngine: AtomicReference<RoleRuleEngine?>,
    private val buildCardTracker: AtomicReference<BuildCardTracker?>,
    private val gameTime: Double,
    private val isDead: Boolean,
    private val channelFlow: ProducerScope<MatchState>,
    private val data: LiveClientDataDto,
    private val roleAdvices: List<RoleAdvice>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            useCase.backendAdviceClient.generateAdviceStream(request).collect(
                StreamEventCollector(
                    useCase = useCase,
                    currentMacroStrategy = currentMacroStrategy,
                    roleRuleEngine = roleRuleEngine,
                    buildCardTracker = buildCardTracker,
                    gameTime = gameTime,
                    isDead = isDead,
                    channelFlow = channelFlow,
                    data = data,
                    roleAdvices = roleAdvices,
                    hasGeneratedStrategy = hasGeneratedStrategy,
                )
            )
        } catch (e: Exception) {
            hasGeneratedStrategy.set(false)
        } finally {
            strategyInFlight.set(false)
        }
    }
}

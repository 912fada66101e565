package com.solsario.shared.core.repository

import com.solsario.shared.datamodels.advice.AdviceRequestDto
import com.solsario.shared.datamodels.advice.CoachStreamEvent
import com.solsario.shared.datamodels.layerzero.LayerZeroResponse
import kotlinx.coroutines.flow.Flow

interface BackendAdviceClient {
    suspend fun generateAdvice(request: AdviceRequestDto): Result<LayerZeroResponse>

    /**
     * Streams advice from the backend as [CoachStreamEvent] instances.
     */
    fun generateAdviceStream(request: AdviceRequestDto): Flow<CoachStreamEvent>

    suspend fun sendFeedback(
        rating: Int,
        adviceJson: String,
        matchId: String,
        userRole: String,
        outcome: String,
        gamePhase: String? = null,
        situationFingerprint: String? = null,
        freeText: String? = null
    ): Result<Unit>

    fun isInCooldown(): Boolean
    fun resetCooldown()
}

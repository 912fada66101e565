package com.solsario.shared.core.repository

import com.solsario.shared.datamodels.advice.AdviceRequestDto
import com.solsario.shared.datamodels.advice.CoachStreamEvent
import com.solsario.shared.datamodels.layerzero.LayerZeroResponse
import kotlinx.coroutines.flow.Flow

/**
 * Contract for the advice backend.
 */
public interface BackendAdviceClient {
    /** Whether the client is in a cooldown window. */
    public fun isInCooldown(): Boolean

    /** Resets the cooldown. */
    public fun resetCooldown()

    /**
     * Single-response counterpart of generateAdviceStream: the whole strategy arrives at once,
     * wrapped in a Result.
     */
    public suspend fun generateAdvice(request: AdviceRequestDto): Result<LayerZeroResponse>

    /**
     * Streams advice from the backend as [CoachStreamEvent] instances.
     */
    public fun generateAdviceStream(request: AdviceRequestDto): Flow<CoachStreamEvent>

    /**
     * Only rating through outcome must be given, and rating itself may be null. The split ratings
     * and context fields default to null.
     */
    public suspend fun sendFeedback(
        rating: Int?,
        adviceJson: String,
        matchId: String,
        userRole: String,
        outcome: String,
        itemizationRating: Int? = null,
        adviceRating: Int? = null,
        gamePhase: String? = null,
        situationFingerprint: String? = null,
        freeText: String? = null
    ): Result<Unit>
}

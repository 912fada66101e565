package com.solsario.shared.datamodels.advice

import com.solsario.shared.datamodels.layerzero.LayerZeroResponse
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ═══════════════════════════════════════════════
// STREAMING: Coach Response Stream Events
// ═══════════════════════════════════════════════

/**
 * Events emitted while streaming a coach response, discriminated by their serial name.
 */
@Serializable
sealed interface CoachStreamEvent {
    /** A trigger was identified. */
    @Serializable
    @SerialName("trigger_detected")
    data class TriggerDetected(
        val triggerName: String,
    ) : CoachStreamEvent

    /** Short spoken summary. */
    @Serializable
    @SerialName("voice_ready")
    data class VoiceReady(
        val voiceSummary: String,
    ) : CoachStreamEvent

    /** Full response is ready. */
    @Serializable
    @SerialName("strategy_complete")
    data class StrategyComplete(
        val response: LayerZeroResponse,
    ) : CoachStreamEvent

    /**
     * The wire tag "preemptive_cache" differs from the class name; decoders match on the tag, so
     * renaming the class is harmless but changing the tag breaks readers.
     */
    @Serializable
    @SerialName("preemptive_cache")
    data class PreemptiveCacheUpdate(
        val advices: List<PreemptiveAdvice>,
    ) : CoachStreamEvent

    /**
     * Only a message string is carried here, with no error code or cause.
     */
    @Serializable
    @SerialName("error")
    data class StreamError(
        val message: String,
    ) : CoachStreamEvent

    /**
     * The "final_tip" tag identifies this event; the summary is plain text.
     */
    @Serializable
    @SerialName("final_tip")
    data class FinalTip(
        val summary: String,
    ) : CoachStreamEvent
}

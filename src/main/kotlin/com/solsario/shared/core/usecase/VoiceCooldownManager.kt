/*
 * Decides whether spoken advice may play now by checking game-time gaps since the last speech of
 * any source and since the last speech on its channel, where "llm" is one channel and every other
 * source shares the engine channel. A caller asks canSpeak and then reports actual speech through
 * recordSpoken, which moves both the global and the channel timestamps. A refused message can be
 * held in the single pendingAdvice slot; dequeueIfExpired later releases it when allowed or drops
 * it, and reset restores the start state.
 */
package com.solsario.shared.core.usecase

import com.solsario.shared.core.engine.role.GamePhase

class VoiceCooldownManager {
    /**
     * Starting at -100.0 lets the first request pass: at gameTime 0 in EARLY, 0 - (-100) = 100
     * clears both the 8-second global and the 90-second llm gap.
     */
    private var lastLlmSpokenTime: Double = -100.0
    private var lastEngineSpokenTime: Double = -100.0
    private var lastAnySpokenTime: Double = -100.0
    private var _lastSpokenPriority: Int = 0

    data class PendingAdvice(
        val adviceId: String,
        val message: String,
        val priority: Int,
        val blockedAtGameTime: Double
    )

    var pendingAdvice: PendingAdvice? = null
        private set

    fun canSpeak(source: String, priority: Int, gameTime: Double): Boolean {
        // Priority 90+ always bypasses cooldown
        if (priority >= 90) return true

        // Global cooldown between any speech, shorter in later game phases
        val gamePhase = GamePhase.getGamePhase(gameTime)
        val globalCooldown = when (gamePhase) {
            GamePhase.EARLY -> 8.0
            GamePhase.MID -> 6.0
            GamePhase.LATE -> 5.0
        }
        if (gameTime - lastAnySpokenTime < globalCooldown) return false

        // Per-channel cooldown
        val lastChannelTime = if (source == "llm") lastLlmSpokenTime else lastEngineSpokenTime
        val baseChannelCooldown = if (source == "llm") {
            when (gamePhase) {
                GamePhase.EARLY -> 90.0
                GamePhase.MID -> 75.0
                GamePhase.LATE -> 60.0
            }
        } else {
            when (gamePhase) {
                GamePhase.EARLY -> 15.0
                GamePhase.MID -> 12.0
                GamePhase.LATE -> 10.0
            }
        }

        // Priority 70+ reduces cooldown by 30%
        val effectiveChannelCooldown = if (priority >= 70) {
            baseChannelCooldown * 0.7
        } else {
            baseChannelCooldown
        }

        if (gameTime - lastChannelTime < effectiveChannelCooldown) return false

        return true
    }

    fun recordSpoken(source: String, priority: Int, gameTime: Double) {
        if (source == "llm") {
            lastLlmSpokenTime = gameTime
        } else {
            lastEngineSpokenTime = gameTime
        }
        lastAnySpokenTime = gameTime
        _lastSpokenPriority = priority
    }

    fun enqueueIfBlocked(adviceId: String, message: String, priority: Int, gameTime: Double) {
        // Only enqueue priority 60+
        if (priority < 60) return
        // Only one pending at a time
        if (pendingAdvice != null) return
        pendingAdvice = PendingAdvice(adviceId, message, priority, gameTime)
    }

    fun dequeueIfExpired(gameTime: Double): PendingAdvice? {
        val pending = pendingAdvice ?: return null
        // Expire after 5 seconds
        if (gameTime - pending.blockedAtGameTime > 5.0) {
            pendingAdvice = null
            return null
        }
        // Try to dequeue
        if (canSpeak("engine", pending.priority, gameTime)) {
            pendingAdvice = null
            return pending
        }
        return null
    }

    fun reset() {
        lastLlmSpokenTime = -100.0
        lastEngineSpokenTime = -100.0
        lastAnySpokenTime = -100.0
        _lastSpokenPriority = 0
        pendingAdvice = null
    }
}

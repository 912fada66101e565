package com.solsario.shared.core.engine

import co.touchlab.kermit.Logger
import com.solsario.shared.datamodels.advice.PreemptiveAdvice

class PreemptiveCache {
    private val log = Logger.withTag("PreemptiveCache")
    private val cache = mutableMapOf<String, PreemptiveAdvice>()

    /**
     * Stores a new batch of advices, clearing the cache first if the batch would not fit.
     */
    fun store(advices: List<PreemptiveAdvice>) {
        // Any batch that would exceed ten entries wipes all older advice first; a batch larger
        // than ten is still stored whole.
        if (cache.size + advices.size > MAX_ENTRIES) {
            log.d { "Cache full, clearing for new batch." }
            cache.clear()
        }

        // Duplicate triggers overwrite, so the last advice for a trigger wins.
        advices.forEach { advice ->
            cache[advice.trigger] = advice
            log.d { "Stored preemptive advice for trigger: ${advice.trigger}" }
        }
    }

    /**
     * Checks if a trigger matches a cached advice and is not expired.
     */
    fun matchAndConsume(trigger: String, currentGameTime: Double): PreemptiveAdvice? {
        val advice = cache[trigger] ?: return null
        
        // Check expiration (Time-to-Live)
        val expiresAt = advice.expiresAtGameTime
        // Advice with no expiry never expires; at exactly the expiry time it still matches.
        if (expiresAt != null && currentGameTime > expiresAt) {
            log.d { "Advice for $trigger expired at ${advice.expiresAtGameTime}s (current: $currentGameTime s)" }
            cache.remove(trigger)
            return null
        }

        log.d { "Matched preemptive advice for: $trigger" }
        // Consume the advice so it isn't triggered twice
        cache.remove(trigger)
        return advice
    }

    /**
     * Clears all stored advices.
     */
    fun clear() {
        cache.clear()
    }

    companion object {
        private const val MAX_ENTRIES = 10
    }
}

package com.solsario.shared.core.ui

import com.solsario.shared.core.engine.role.GamePhase

/**
 * Decides when the overlay's build card shows by itself: for a while after a new build plan,
 * after a build reminder and when the game enters a new phase, and the whole time the player is dead.
 */
class BuildCardTracker {
    /**
     * Game time in seconds until which the card shows. -1 opens no window, since game time starts
     * at 0.
     */
    private var visibleUntil = -1.0
    private var wasDead = false
    private var lastPhase: GamePhase? = null

    fun reset() {
        visibleUntil = -1.0
        wasDead = false
        lastPhase = null
    }

    fun onStrategy(gameTime: Double) = showFor(gameTime, STRATEGY_SECONDS)

    fun onBuildReminder(gameTime: Double) = showFor(gameTime, REMINDER_SECONDS)

    fun onDeath(gameTime: Double, isDead: Boolean) {
        // After a respawn the card stays a little longer to finish the shopping
        if (wasDead && !isDead) showFor(gameTime, RESPAWN_SECONDS)
        // Must be called every poll so a respawn shows up as a dead-to-alive change between two
        // calls.
        wasDead = isDead
    }

    fun updatePhase(gameTime: Double) {
        val phase = GamePhase.getGamePhase(gameTime)
        // The first call only records the phase, so joining a game mid-phase opens no window.
        if (lastPhase != null && phase != lastPhase) showFor(gameTime, PHASE_SECONDS)
        lastPhase = phase
    }

    /**
     * Death shows the card regardless of the window.
     */
    fun shouldShow(gameTime: Double, isDead: Boolean): Boolean = isDead || gameTime < visibleUntil

    private fun showFor(gameTime: Double, seconds: Double) {
        // maxOf never shortens a window: a 10 s respawn at 100 s leaves a strategy window ending
        // at 125 s intact.
        visibleUntil = maxOf(visibleUntil, gameTime + seconds)
    }

    private companion object {
        const val STRATEGY_SECONDS = 30.0
        const val REMINDER_SECONDS = 20.0
        const val RESPAWN_SECONDS = 10.0
        const val PHASE_SECONDS = 20.0
    }
}

package com.solsario.shared.core.engine.role

import com.solsario.shared.core.i18n.StringsProvider
import com.solsario.shared.datamodels.riot.AdviceType
import com.solsario.shared.datamodels.riot.LiveClientDataDto

/**
 * Voidgrub timing gate.
 *
 * Fires a DANGER advice from the alert window before the **first** voidgrub
 * spawn until the voidgrub despawn time. Once a voidgrub kill is seen, the
 * gate stays silent until [reset].
 *
 * The consuming role evaluator is responsible for:
 *   - Supplying [gameTime] in seconds
 *   - Passing ELO cooldown tuning if available
 *   - Checking the phase gate
 *   - Using returned [RoleAdvice] (or null) to build its final advice list
 */
class VoidgrubGate(
    private val ruleId: String,
    private val strings: StringsProvider,
    private val cooldownSeconds: Double,
) {
    companion object {
        private const val VOIDGRUB_PRIORITY = 78
        private const val VOIDGRUB_CACHE_TRIGGER = "VOIDGRUB_SPAWN"
    }

    private var taken = false
    /**
     * -1 marks "never fired"; 0 can't serve, since a real game time can be 0.
     */
    private var lastFired: Double = -1.0

    fun evaluate(
        current: LiveClientDataDto,
        gameTime: Double,
        objectiveTimings: ObjectiveTimings,
        phaseActive: Boolean,
        eloTuning: EloTuningConfig? = null,
    ): RoleAdvice? {
        if (!phaseActive) return null
        if (!objectiveTimings.hasVoidgrubs) return null
        if (taken) return null

        // For example, a first spawn at 300 with a 30s alert window opens the gate at 270.
        val triggerStart = objectiveTimings.voidgrubFirstSpawn - objectiveTimings.alertWindowSeconds
        if (gameTime < triggerStart || gameTime > objectiveTimings.voidgrubDespawn) return null

        // Kills are checked only inside the window. A kill seen there latches taken until reset.
        if (hasVoidgrubKill(current)) {
            taken = true
            return null
        }

        // For example, a 60s cooldown with a 1.5 multiplier gives 90s between alerts.
        val effectiveCooldown = cooldownSeconds * (eloTuning?.cooldownMultiplier ?: 1.0)
        if (lastFired >= 0 &&
            gameTime - lastFired < effectiveCooldown
        ) return null

        lastFired = gameTime

        // The toInt() call truncates, so 12.9s left reads as 12. At or after spawn, secsUntil is 0
        // or less and the message carries no count.
        val secsUntil = (objectiveTimings.voidgrubFirstSpawn - gameTime).toInt()

        return RoleAdvice(
            ruleId = ruleId,
            message = if (secsUntil > 0) strings.get(ruleId, secsUntil) else strings.get(ruleId),
            type = AdviceType.DANGER,
            priority = VOIDGRUB_PRIORITY,
            objectiveCacheTrigger = VOIDGRUB_CACHE_TRIGGER,
        )
    }

    /** Resets taken/fired state. */
    fun reset() {
        taken = false
        lastFired = -1.0
    }

    private fun hasVoidgrubKill(current: LiveClientDataDto): Boolean =
        current.events?.events?.any { it.isVoidgrubKill() } ?: false
}

/*
 * Produces support-role advice from live game data: each evaluate call runs four rules in a fixed
 * order and returns whichever of them fire. The rules share a cooldown map keyed by rule id that
 * holds the game time at which each rule last fired. A rule stamps that time only when it returns
 * advice, and reset wipes it. Because this state lives on the instance, reset must be called
 * between games.
 */
package com.solsario.shared.core.engine.role.support

import com.solsario.shared.core.engine.role.EloTuningConfig
import com.solsario.shared.core.engine.role.GamePhase
import com.solsario.shared.core.engine.role.ObjectiveTimings
import com.solsario.shared.core.engine.role.RoleAdvice
import com.solsario.shared.core.i18n.StringsProvider
import com.solsario.shared.datamodels.riot.AdviceType
import com.solsario.shared.datamodels.riot.LiveClientDataDto
import com.solsario.shared.datamodels.riot.matchesActivePlayer

/**
 * Early-game + macro heuristics for the SUPPORT role.
 */
class SupportEarlyHeuristics(private val strings: StringsProvider) {

    companion object {
        /**
         * Each rule id is both the cooldown key and the key passed to strings.get for the message
         * text.
         */
        private const val RULE_TRACKING = "supp_tracking"
        private const val RULE_WARDING = "supp_warding"
        private const val RULE_ITEM_WARDS = "supp_item_wards"
        private const val RULE_DEATH_TIMER = "supp_death_timer"
        /**
         * The late id is never stored as a cooldown key, so the late message shares the cooldown
         * of RULE_DEATH_TIMER.
         */
        private const val RULE_DEATH_TIMER_LATE = "supp_death_timer_late"

        /**
         * All times are in seconds of game time, compared directly against gameTime.
         */
        private const val TRACKING_START = 120.0
        private const val TRACKING_END = 240.0
        private const val WARDING_MIN = 120.0
        private const val ITEM_WARDS_MIN = 180.0
        private const val DEATH_TIMER_MIN = 240.0

        private const val WARDING_COOLDOWN = 150.0
        private const val ITEM_WARDS_COOLDOWN = 120.0
        private const val DEATH_TIMER_COOLDOWN = 90.0

        private const val MACRO_COOLDOWN = 120.0
    }

    // State
    private val firedOnce = mutableSetOf<String>()
    private val cooldowns = mutableMapOf<String, Double>()
    /**
     * An item counts as a support item for evaluateItemWards only if its itemID is in this set.
     */
    private val supportItemIds = setOf(3850, 3851, 3853, 3855, 3860, 3862, 3863, 3864)

    fun evaluate(
        current: LiveClientDataDto,
        gameTime: Double,
        eloTuning: EloTuningConfig?,
        objectiveTimings: ObjectiveTimings
    ): List<RoleAdvice> {
        // The output order follows the call order below. Each advice carries its own priority for
        // callers to rank by.
        val advices = mutableListOf<RoleAdvice>()

        evaluateTracking(gameTime, eloTuning)?.let { advices += it }
        evaluateWarding(gameTime)?.let { advices += it }
        evaluateItemWards(current, gameTime)?.let { advices += it }
        evaluateDeathTimer(current, gameTime)?.let { advices += it }

        return advices
    }

    /**
     * Without this, stale stamps carry into a new game: a stamp of 300 blocks warding at a new
     * gameTime of 130, because 130 - 300 is negative and so below the cooldown.
     */
    fun reset() {
        firedOnce.clear()
        cooldowns.clear()
    }

    private fun isOnCooldown(ruleId: String, gameTime: Double): Boolean {
        val lastFired = cooldowns[ruleId] ?: return false
        // For example, warding fired at 200 stays blocked while gameTime - 200 < 150, so it can
        // fire again from 350 on.
        return gameTime - lastFired < cooldownFor(ruleId)
    }

    /**
     * Any id not listed, including the late death-timer id, falls back to MACRO_COOLDOWN.
     */
    private fun cooldownFor(ruleId: String): Double = when (ruleId) {
        RULE_TRACKING -> MACRO_COOLDOWN
        RULE_WARDING -> WARDING_COOLDOWN
        RULE_ITEM_WARDS -> ITEM_WARDS_COOLDOWN
        RULE_DEATH_TIMER -> DEATH_TIMER_COOLDOWN
        else -> MACRO_COOLDOWN
    }

    private fun setCooldown(ruleId: String, gameTime: Double) {
        cooldowns[ruleId] = gameTime
    }

    /**
     * Rule 1: Early Tracking
     * Fires during laning phase (2-4 min by default) when the player should be tracking.
     * Cooldown: 120s.
     */
    private fun evaluateTracking(gameTime: Double, eloTuning: EloTuningConfig?): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.EARLY)) return null
        // Each bound is overridden on its own, and a null config or a null field falls back to the
        // default.
        val windowStart = eloTuning?.trackingWindowStart ?: TRACKING_START
        val windowEnd = eloTuning?.trackingWindowEnd ?: TRACKING_END
        // The window is inclusive at both ends, so by default gameTime 120 and 240 both qualify.
        if (gameTime < windowStart || gameTime > windowEnd) return null
        if (isOnCooldown(RULE_TRACKING, gameTime)) return null
        // The stamp is set only after every check passes, so a rule rejected earlier never starts
        // its cooldown.
        setCooldown(RULE_TRACKING, gameTime)
        return RoleAdvice(
            id = RULE_TRACKING,
            message = strings.get(RULE_TRACKING),
            type = AdviceType.INFO,
            priority = 80
        )
    }

    /**
     * Rule 2: General Warding
     * Fires from 2 min on, outside the late game.
     * Cooldown: 150s.
     */
    private fun evaluateWarding(gameTime: Double): RoleAdvice? {
        if (gameTime < WARDING_MIN) return null
        // Apart from the late phase there is no upper time bound.
        if (GamePhase.isPhaseActive(gameTime, GamePhase.LATE)) return null
        if (isOnCooldown(RULE_WARDING, gameTime)) return null
        setCooldown(RULE_WARDING, gameTime)
        return RoleAdvice(
            id = RULE_WARDING,
            message = strings.get(RULE_WARDING),
            type = AdviceType.INFO,
            priority = 70
        )
    }

    /**
     * Rule 3: Item-based Ward Reminder
     * Fires when the player has a support item, from 3 min on and outside the late game.
     * Cooldown: 120s.
     */
    private fun evaluateItemWards(current: LiveClientDataDto, gameTime: Double): RoleAdvice? {
        if (gameTime < ITEM_WARDS_MIN) return null
        if (GamePhase.isPhaseActive(gameTime, GamePhase.LATE)) return null
        if (isOnCooldown(RULE_ITEM_WARDS, gameTime)) return null
        // A missing active player, or no matching entry in allPlayers, yields no advice.
        val activePlayer = current.activePlayer ?: return null
        val me = current.allPlayers.firstOrNull { matchesActivePlayer(it, activePlayer) }
        // The == true comparison treats a null player or null items as having no support item.
        val hasSupportItems = me?.items?.any { it.itemID != null && it.itemID in supportItemIds } == true
        if (!hasSupportItems) return null
        setCooldown(RULE_ITEM_WARDS, gameTime)
        return RoleAdvice(
            id = RULE_ITEM_WARDS,
            message = strings.get(RULE_ITEM_WARDS),
            type = AdviceType.INFO,
            priority = 60
        )
    }

    /**
     * Rule 4: Death Timer Awareness
     * Fires from 4 min on when the allied bot laner is dead.
     * In the late game the late variant of the message is used.
     * Cooldown: 90s.
     */
    private fun evaluateDeathTimer(current: LiveClientDataDto, gameTime: Double): RoleAdvice? {
        if (gameTime < DEATH_TIMER_MIN) return null
        if (isOnCooldown(RULE_DEATH_TIMER, gameTime)) return null
        val me = current.allPlayers.firstOrNull { matchesActivePlayer(it, current.activePlayer) }
            ?: return null
        val myTeam = me.team ?: return null
        // The first teammate in list order with a bottom-lane position, other than the player by
        // summonerName, is taken as the ally.
        val allyAdc = current.allPlayers.firstOrNull { p ->
            p.team == myTeam && (p.position == "BOTTOM" || p.position == "ADC" || p.position == "CARRY") && p.summonerName != me.summonerName
        } ?: return null
        // A null isDead counts as alive.
        if (allyAdc.isDead != true) return null
        // The cooldown is keyed under RULE_DEATH_TIMER even when the late variant is returned.
        setCooldown(RULE_DEATH_TIMER, gameTime)
        val isLate = GamePhase.isPhaseActive(gameTime, GamePhase.LATE)
        val ruleId = if (isLate) RULE_DEATH_TIMER_LATE else RULE_DEATH_TIMER
        return RoleAdvice(
            id = ruleId,
            message = strings.get(ruleId),
            type = AdviceType.DANGER,
            priority = 85
        )
    }
}

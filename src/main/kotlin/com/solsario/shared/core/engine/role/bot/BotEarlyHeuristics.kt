/*
 * Collects early-game advice for the bot lane from four independent checks (tracking, farming, CS
 * pressure and scuttle), each of which returns at most one advice per call. Two pieces of state
 * persist across calls until reset: a set of rule ids that may fire only once, and a map of each
 * throttled rule's last firing time. Game time is in seconds, and every check first requires the
 * EARLY phase to be active.
 */
package com.solsario.shared.core.engine.role.bot

import com.solsario.shared.core.engine.role.EloTuningConfig
import com.solsario.shared.core.engine.role.GamePhase
import com.solsario.shared.core.engine.role.ObjectiveTimings
import com.solsario.shared.core.engine.role.RoleAdvice
import com.solsario.shared.core.engine.role.enemyLanerCreepScore
import com.solsario.shared.core.i18n.StringsProvider
import com.solsario.shared.datamodels.riot.AdviceType
import com.solsario.shared.datamodels.riot.LiveClientDataDto
import com.solsario.shared.datamodels.riot.matchesActivePlayer

/**
 * Early-game role heuristics for BOTTOM (bot lane pair).
 *
 * Game time is in seconds. Lane comparisons use the active player's
 * creep score against the enemy bot laner's.
 */
class BotEarlyHeuristics(
    private val strings: StringsProvider,
) {
    /**
     * Holds the ids of the farming and scuttle rules once they have fired, so each of them fires
     * at most once until reset.
     */
    private val firedOnce = mutableSetOf<String>()
    /**
     * Maps a rule id to the game time at which it last fired; a missing key means the rule has
     * never fired, so it is not on cooldown.
     */
    private val cooldowns = mutableMapOf<String, Double>()

    fun evaluate(
        current: LiveClientDataDto,
        gameTime: Double,
        eloTuning: EloTuningConfig?,
        objectiveTimings: ObjectiveTimings,
    ): List<RoleAdvice> {
        val advices = mutableListOf<RoleAdvice>()

        // The returned list keeps this evaluation order, so a call can yield zero to four advices.
        evaluateTracking(gameTime, eloTuning)?.let { advices.add(it) }
        evaluateFarming(gameTime)?.let { advices.add(it) }
        evaluatePressure(current, gameTime, eloTuning)?.let { advices.add(it) }
        evaluateScuttle(current, gameTime, objectiveTimings)?.let { advices.add(it) }

        return advices
    }

    /**
     * Clears both the once-only set and the cooldown times, so every rule becomes eligible again.
     */
    fun reset() {
        firedOnce.clear()
        cooldowns.clear()
    }

    /**
     * The interval is half-open: with the last firing at 130 and a cooldown of 120, a call at 200
     * is blocked (70 < 120), while a call at 250 passes (120 is not < 120).
     */
    private fun isOnCooldown(ruleId: String, gameTime: Double, cooldown: Double = MACRO_COOLDOWN): Boolean {
        val last = cooldowns[ruleId] ?: return false
        return gameTime - last < cooldown
    }

    private fun setCooldown(ruleId: String, gameTime: Double) {
        cooldowns[ruleId] = gameTime
    }

    private fun evaluateTracking(gameTime: Double, eloTuning: EloTuningConfig?): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.EARLY)) return null
        val startMin = eloTuning?.trackingWindowStart ?: TRACKING_START
        val endMin = eloTuning?.trackingWindowEnd ?: TRACKING_END
        // Both bounds are inclusive and are compared directly against gameTime in seconds, with
        // defaults of 120 and 240.
        if (gameTime < startMin || gameTime > endMin) return null
        // Throttled by the default macro cooldown
        if (isOnCooldown(RULE_TRACKING, gameTime)) return null
        // With the default 120 s cooldown, a first firing at 120 allows a second one at exactly
        // 240, but a first firing at 125 leaves no second chance inside the default window.
        setCooldown(RULE_TRACKING, gameTime)
        return RoleAdvice(
            ruleId = RULE_TRACKING,
            message = strings.get(RULE_TRACKING),
            type = AdviceType.INFO,
            priority = 80,
        )
    }

    private fun evaluateFarming(gameTime: Double): RoleAdvice? {
        if (RULE_FARMING in firedOnce) return null
        // Fires on the first early-phase call at or before 300 s.
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.EARLY) || gameTime > FARMING_END) return null
        firedOnce.add(RULE_FARMING)
        return RoleAdvice(
            ruleId = RULE_FARMING,
            message = strings.get(RULE_FARMING),
            type = AdviceType.INFO,
            priority = 80,
        )
    }

    /**
     * Scuttle contest reminder around the first scuttle spawn, worded
     * by whether the bot laner is ahead or behind in CS.
     */
    private fun evaluateScuttle(
        current: LiveClientDataDto,
        gameTime: Double,
        objectiveTimings: ObjectiveTimings,
    ): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.EARLY)) return null
        // With a scuttle spawn at 210, the window runs from 175 to 240 inclusive.
        val windowStart = objectiveTimings.scuttleFirstSpawn + SCRUTTLE_PRE_OFFSET
        val windowEnd = objectiveTimings.scuttleFirstSpawn + SCRUTTLE_POST_OFFSET
        if (gameTime < windowStart || gameTime > windowEnd) return null
        // Once-per-game scuttle decision
        if (RULE_SCUTTLE in firedOnce) return null
        // The rule is recorded as fired before the player lookup, so a call that returns null
        // below still uses up the once-per-game slot.
        firedOnce.add(RULE_SCUTTLE)

        val myDetails = current.allPlayers.firstOrNull { matchesActivePlayer(it, current.activePlayer) } ?: return null
        val myTeam = myDetails.team ?: return null
        // A player with no scores counts as 0 CS.
        val myCs = myDetails.scores?.creepScore ?: 0
        val enemyBotCs = enemyLanerCreepScore(current, myTeam) { pos ->
            pos == "BOTTOM" || pos == "ADC" || pos == "CARRY"
        }
        // A tie counts as not behind and gets the normal message at priority 75; being behind
        // selects the "_caution" string key at priority 70.
        return if (myCs >= enemyBotCs) {
            RoleAdvice(RULE_SCUTTLE, strings.get(RULE_SCUTTLE), AdviceType.INFO, 75)
        } else {
            RoleAdvice(RULE_SCUTTLE, strings.get("${RULE_SCUTTLE}_caution"), AdviceType.INFO, 70)
        }
    }

    /**
     * CS lead/deficit pressure reminder:
     * - CS lead ≥ threshold → INFO advice with the lead
     * - CS deficit ≥ threshold → DANGER advice with the deficit
     */
    private fun evaluatePressure(
        current: LiveClientDataDto,
        gameTime: Double,
        eloTuning: EloTuningConfig?,
    ): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.EARLY)) return null
        // Only evaluate once past the very initial laning phase
        if (gameTime < PRESSURE_START) return null

        val myDetails = current.allPlayers.firstOrNull { matchesActivePlayer(it, current.activePlayer) } ?: return null
        val myTeam = myDetails.team ?: return null
        val myCs = myDetails.scores?.creepScore ?: 0
        val enemyBotCs = enemyLanerCreepScore(current, myTeam) { pos ->
            pos == "BOTTOM" || pos == "ADC" || pos == "CARRY"
        }
        // A positive value means the active player is ahead in CS.
        val csDiff = myCs - enemyBotCs

        // With the defaults, 60 CS against 45 gives a lead of 15, which is at least 12, so the
        // lead advice fires with 15. Likewise 40 against 58 gives -18, which is at most -15, so
        // the deficit advice fires with 18.
        val lead = eloTuning?.csLeadThreshold ?: 12
        val deficit = eloTuning?.csDeficitThreshold ?: 15

        // Lead and deficit keep separate cooldown entries, and only the first matching branch
        // returns.
        if (csDiff >= lead && !isOnCooldown(RULE_PRESSURE_LEAD, gameTime, PRESSURE_COOLDOWN)) {
            setCooldown(RULE_PRESSURE_LEAD, gameTime)
            return RoleAdvice(
                RULE_PRESSURE_LEAD,
                strings.get(RULE_PRESSURE_LEAD, csDiff),
                AdviceType.INFO,
                70,
            )
        }
        if (csDiff <= -deficit && !isOnCooldown(RULE_PRESSURE_DEFICIT, gameTime, PRESSURE_COOLDOWN)) {
            setCooldown(RULE_PRESSURE_DEFICIT, gameTime)
            // csDiff is negated so that the message receives a positive deficit count.
            return RoleAdvice(
                RULE_PRESSURE_DEFICIT,
                strings.get(RULE_PRESSURE_DEFICIT, -csDiff),
                AdviceType.DANGER,
                75,
            )
        }
        return null
    }

    companion object {
        private const val RULE_TRACKING = "bot_tracking"
        private const val RULE_FARMING = "bot_farming"
        private const val RULE_PRESSURE_LEAD = "bot_pressure_lead"
        private const val RULE_PRESSURE_DEFICIT = "bot_pressure_deficit"
        private const val RULE_SCUTTLE = "bot_scuttle"

        private const val TRACKING_START = 120.0    // 2:00
        private const val TRACKING_END = 240.0      // 4:00
        private const val FARMING_END = 300.0       // 5:00
        private const val PRESSURE_START = 120.0    // not before 2:00

        /** Window from 35s before to 30s after the scuttle spawn. */
        private const val SCRUTTLE_PRE_OFFSET = -35.0   // 35s before
        private const val SCRUTTLE_POST_OFFSET = 30.0   // 30s after

        /**
         * MACRO_COOLDOWN is the default for isOnCooldown and throttles tracking; PRESSURE_COOLDOWN
         * is passed explicitly for both pressure rules.
         */
        private const val MACRO_COOLDOWN = 120.0
        private const val PRESSURE_COOLDOWN = 90.0
    }
}

/*
 * Produces early-game advice for the mid role from a live game snapshot. evaluate runs four
 * independent checks in a fixed order (tracking, CS pressure, scuttle contest, gank warning) and
 * returns whatever they yield, so one call can return zero to four advices. Repeatable rules are
 * throttled through the cooldowns map of last-fire times, and one-shot rules are recorded in
 * firedOnce. Both persist across calls on the same instance, so reset has to run before the
 * instance is reused for a new game.
 */
package com.solsario.shared.core.engine.role.mid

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
 * Regras de fase early para Mid Laner.
 */
class MidEarlyHeuristics(private val strings: StringsProvider) {

    companion object {
        private const val RULE_TRACKING = "mid_tracking"
        private const val RULE_PRESSURE = "mid_pressure"
        private const val RULE_SCUTTLE = "mid_scuttle"
        private const val RULE_GANK_WARNING = "mid_gank_warning"

        /**
         * Times are seconds of game time; tracking and gank warnings default to the 2:00–4:00
         * span, and elo tuning may override the tracking bounds.
         */
        private const val TRACKING_START = 120.0
        private const val TRACKING_END = 240.0
        private const val PRESSURE_START = 120.0
        /**
         * The scuttle window runs from 35 s before to 30 s after the first scuttle spawn; with a
         * spawn at 210 s, advice is possible from 175 s to 240 s.
         */
        private const val SCRUTTLE_PRE_OFFSET = -35.0
        private const val SCRUTTLE_POST_OFFSET = 30.0
        private const val GANK_WARNING_START = 135.0
        private const val GANK_WARNING_END = 240.0
        private const val MACRO_COOLDOWN = 120.0
    }

    private val firedOnce = mutableSetOf<String>()
    /**
     * Last fire time per rule id, read by isOnCooldown and cleared only by reset.
     */
    val cooldowns = mutableMapOf<String, Double>()

    fun evaluate(
        current: LiveClientDataDto,
        gameTime: Double,
        eloTuning: EloTuningConfig?,
        objectiveTimings: ObjectiveTimings,
    ): List<RoleAdvice> = buildList {
        evaluateTracking(gameTime, eloTuning)?.let { add(it) }
        evaluatePressure(current, gameTime, eloTuning)?.let { add(it) }
        evaluateScuttle(current, gameTime, objectiveTimings)?.let { add(it) }
        evaluateGankWarning(gameTime)?.let { add(it) }
    }

    fun reset() { firedOnce.clear(); cooldowns.clear() }

    private fun isOnCooldown(ruleId: String, gameTime: Double): Boolean {
        val lastFired = cooldowns[ruleId] ?: return false
        // The comparison is strict: a rule fired at 130 s is still blocked at 249 s and free again
        // at 250 s.
        return (gameTime - lastFired) < MACRO_COOLDOWN
    }

    private fun setCooldown(ruleId: String, gameTime: Double) { cooldowns[ruleId] = gameTime }

    // ── Tracking inicial ────────────────────────────────────────────────────────
    private fun evaluateTracking(gameTime: Double, eloTuning: EloTuningConfig?): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.EARLY)) return null
        val start = eloTuning?.trackingWindowStart ?: TRACKING_START
        val end = eloTuning?.trackingWindowEnd ?: TRACKING_END
        // Bounds are inclusive; each bound falls back to its default on its own when the config is
        // absent or that bound is null.
        if (gameTime < start || gameTime > end) return null
        if (isOnCooldown(RULE_TRACKING, gameTime)) return null
        setCooldown(RULE_TRACKING, gameTime)
        return RoleAdvice(RULE_TRACKING, strings.get("mid_tracking"), AdviceType.INFO, 80)
    }

    // ── Pressão ────────────────────────────────────────────────────────────────
    private fun evaluatePressure(
        current: LiveClientDataDto,
        gameTime: Double,
        eloTuning: EloTuningConfig?,
    ): RoleAdvice? {
        // The cooldown is set only when advice is produced, so a lane within both thresholds is
        // rechecked on every call.
        if (isOnCooldown(RULE_PRESSURE, gameTime)) return null
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.EARLY)) return null
        if (gameTime < PRESSURE_START) return null

        val myPlayer = current.allPlayers.firstOrNull { it.matchesActivePlayer(current.activePlayer) } ?: return null
        val myTeam = myPlayer.team ?: return null
        val myCS = myPlayer.scores?.creepScore ?: 0
        // Enemy CS comes from the opposing laner whose position is MIDDLE or MID; own CS counts as
        // 0 when scores are missing.
        val enemyCS = enemyLanerCreepScore(current, myTeam) { it == "MIDDLE" || it == "MID" }
        val diff = myCS - enemyCS
        val csLead = eloTuning?.csLeadThreshold ?: 12
        val csDeficit = eloTuning?.csDeficitThreshold ?: 15

        // With defaults, 40 CS against 25 gives diff 15 ≥ 12 and an INFO lead message showing 15,
        // while 20 against 36 gives -16 ≤ -15 and a DANGER message showing 16; diffs from -14 to
        // 11 give nothing.
        if (diff >= csLead) {
            setCooldown(RULE_PRESSURE, gameTime)
            return RoleAdvice(RULE_PRESSURE,
                strings.get("mid_pressure_lead", diff), AdviceType.INFO, 70)
        } else if (diff <= -csDeficit) {
            setCooldown(RULE_PRESSURE, gameTime)
            return RoleAdvice(RULE_PRESSURE,
                strings.get("mid_pressure_deficit", -diff), AdviceType.DANGER, 75)
        }
        return null
    }

    // ── Scuttle contestação ────────────────────────────────────────────────────
    private fun evaluateScuttle(
        current: LiveClientDataDto,
        gameTime: Double,
        objectiveTimings: ObjectiveTimings,
    ): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.EARLY)) return null
        val window = gameTime >= objectiveTimings.scuttleFirstSpawn + SCRUTTLE_PRE_OFFSET &&
            gameTime <= objectiveTimings.scuttleFirstSpawn + SCRUTTLE_POST_OFFSET
        if (!window) return null
        if (firedOnce.contains(RULE_SCUTTLE)) return null

        val myPlayer = current.allPlayers.firstOrNull { it.matchesActivePlayer(current.activePlayer) } ?: return null
        val myTeam = myPlayer.team ?: return null
        val myCS = myPlayer.scores?.creepScore ?: 0
        val enemyCS = enemyLanerCreepScore(current, myTeam) { it == "MIDDLE" || it == "MID" }
        // The rule is marked as fired only after the player and team are found, so a snapshot
        // missing them lets a later call in the window try again.
        firedOnce.add(RULE_SCUTTLE)

        // A tie counts as even and gets the normal scuttle message rather than the caution one.
        return if (myCS >= enemyCS) {
            RoleAdvice(RULE_SCUTTLE, strings.get("mid_scuttle"), AdviceType.INFO, 75)
        } else {
            RoleAdvice(RULE_SCUTTLE, strings.get("mid_scuttle_caution"), AdviceType.INFO, 70)
        }
    }

    // ── Aviso de gank ──────────────────────────────────────────────────────────
    private fun evaluateGankWarning(gameTime: Double): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.EARLY)) return null
        if (gameTime < GANK_WARNING_START || gameTime > GANK_WARNING_END) return null
        // Fires once per reset, at the first call between 135 s and 240 s inclusive.
        if (firedOnce.contains(RULE_GANK_WARNING)) return null
        firedOnce.add(RULE_GANK_WARNING)
        return RoleAdvice(RULE_GANK_WARNING, strings.get("mid_gank_warning"), AdviceType.DANGER, 78)
    }
}

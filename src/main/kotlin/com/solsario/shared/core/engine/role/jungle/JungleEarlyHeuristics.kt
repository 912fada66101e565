/*
 * Turns live game snapshots into early-game jungle advice. evaluate runs six rule checks in a
 * fixed order and collects every advice that is not null. Each rule is limited to a game-time
 * window and to the EARLY phase. Repeating rules share the cooldowns map, keyed by rule id, and
 * one-shot rules share the firedOnce set. The voidgrub rule is handed to a VoidgrubGate built with
 * the same 120-second cooldown, and reset clears all three kinds of state, so without it a
 * one-shot rule stays silent in a later game.
 */
package com.solsario.shared.core.engine.role.jungle

import com.solsario.shared.core.engine.role.EloTuningConfig
import com.solsario.shared.core.engine.role.GamePhase
import com.solsario.shared.core.engine.role.ObjectiveTimings
import com.solsario.shared.core.engine.role.RoleAdvice
import com.solsario.shared.core.engine.role.SummonerSpell
import com.solsario.shared.core.engine.role.VoidgrubGate
import com.solsario.shared.core.i18n.StringsProvider
import com.solsario.shared.datamodels.riot.AdviceType
import com.solsario.shared.datamodels.riot.LiveClientDataDto
import com.solsario.shared.datamodels.riot.matchesActivePlayer

class JungleEarlyHeuristics(private val strings: StringsProvider) {

    companion object {
        private const val RULE_TRACKING = "jg_tracking"
        private const val RULE_SCUTTLE = "jg_scuttle"
        private const val RULE_DEEP_WARD = "jg_deep_ward"
        private const val RULE_VOIDGRUBS = "jg_voidgrubs"
        private const val RULE_DRAGON_FIRST = "jg_dragon_first"
        private const val RULE_PATHING_CHECK = "jg_pathing_check"

        /**
         * Window bounds are in game seconds. They are compared inclusively, so a call at exactly
         * 150.0 or 300.0 is still inside the tracking window.
         */
        private const val TRACKING_START = 150.0
        private const val TRACKING_END = 300.0
        /**
         * Both offsets are applied to scuttleFirstSpawn; a spawn at 210 gives an inclusive window
         * of 180 to 240.
         */
        private const val SCRUTTLE_PRE_OFFSET = -30.0
        private const val SCRUTTLE_POST_OFFSET = 30.0
        private const val DEEP_WARD_START = 195.0
        private const val DEEP_WARD_END = 240.0
        private const val DRAGON_FIRST_END = 360.0

        private const val PATHING_CHECK_START = 120.0
        private const val PATHING_CHECK_END = 180.0
        private const val PATHING_CS_THRESHOLD = 10

        /**
         * Spacing between repeats of the tracking and dragon-first rules, and the cooldown given
         * to the voidgrub gate.
         */
        private const val MACRO_COOLDOWN = 120.0
    }

    /**
     * Ids of one-shot rules that have already produced advice since the last reset.
     */
    private val firedOnce = mutableSetOf<String>()
    /**
     * Holds the game time at which each repeating rule last fired.
     */
    val cooldowns = mutableMapOf<String, Double>()
    private val voidgrubGate = VoidgrubGate(RULE_VOIDGRUBS, strings, MACRO_COOLDOWN)

    fun reset() {
        firedOnce.clear()
        cooldowns.clear()
        voidgrubGate.reset()
    }

    fun evaluate(current: LiveClientDataDto, gameTime: Double,
                 eloTuning: EloTuningConfig?, objectiveTimings: ObjectiveTimings): List<RoleAdvice> {
        val advices = mutableListOf<RoleAdvice>()
        // Advice is returned in call order, not sorted by priority; priority is only carried on
        // each RoleAdvice.
        evaluateTracking(gameTime, eloTuning)?.let { advices.add(it) }
        evaluateScuttle(current, gameTime, objectiveTimings, eloTuning)?.let { advices.add(it) }
        evaluateDeepWard(current, gameTime, eloTuning)?.let { advices.add(it) }
        evaluateVoidgrubs(current, gameTime, objectiveTimings)?.let { advices.add(it) }
        evaluateDragonFirst(current, gameTime, objectiveTimings)?.let { advices.add(it) }
        evaluatePathingCheck(current, gameTime)?.let { advices.add(it) }
        return advices
    }

    private fun isOnCooldown(ruleId: String, gameTime: Double): Boolean {
        val lastFired = cooldowns[ruleId] ?: return false
        // A rule fired at 150 is still blocked at 269 (119 < 120) and free again at 270.
        return gameTime - lastFired < MACRO_COOLDOWN
    }

    private fun setCooldown(ruleId: String, gameTime: Double) {
        cooldowns[ruleId] = gameTime
    }

    private fun evaluateTracking(gameTime: Double, eloTuning: EloTuningConfig?): RoleAdvice? {
        // Rejects non-positive times before the phase check, so no advice is given before the game
        // clock runs.
        if (gameTime <= 0) return null
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.EARLY)) return null

        // Elo tuning can move either bound; a null config or a null field falls back to the
        // defaults. With the defaults the rule can fire at most twice, for example at 150 and 270.
        val start = eloTuning?.trackingWindowStart ?: TRACKING_START
        val end = eloTuning?.trackingWindowEnd ?: TRACKING_END

        if (gameTime < start || gameTime > end) return null
        if (isOnCooldown(RULE_TRACKING, gameTime)) return null

        setCooldown(RULE_TRACKING, gameTime)
        return RoleAdvice(RULE_TRACKING, strings.get("jg_tracking"), AdviceType.INFO, priority = 80)
    }

    private fun evaluateScuttle(current: LiveClientDataDto, gameTime: Double,
                                 objectiveTimings: ObjectiveTimings,
                                 eloTuning: EloTuningConfig?): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.EARLY)) return null
        if (gameTime < objectiveTimings.scuttleFirstSpawn + SCRUTTLE_PRE_OFFSET ||
            gameTime > objectiveTimings.scuttleFirstSpawn + SCRUTTLE_POST_OFFSET) return null

        if (firedOnce.contains(RULE_SCUTTLE)) return null

        // If the local player, team or level is missing, the rule returns without being marked as
        // fired, so it is tried again on the next call.
        val localPlayer = current.allPlayers.firstOrNull { matchesActivePlayer(it, current.activePlayer) } ?: return null
        val myTeam = localPlayer.team ?: return null
        val myLevel = localPlayer.level ?: return null

        var enemyJunglerFound = false
        var enemyLevel = 0
        for (player in current.allPlayers) {
            if (player.team == myTeam) continue
            // An enemy counts as the jungler by position or by carrying Smite
            val isJungler = player.position == "JUNGLE" ||
                    SummonerSpell.fromDisplayName(player.summonerSpells?.summonerSpellOne?.displayName ?: "") == SummonerSpell.SMITE ||
                    SummonerSpell.fromDisplayName(player.summonerSpells?.summonerSpellTwo?.displayName ?: "") == SummonerSpell.SMITE
            if (isJungler) {
                enemyJunglerFound = true
                // Only the first enemy that matches is used; if its level is null the whole rule
                // aborts, again without being marked as fired.
                enemyLevel = player.level ?: return null
                break
            }
        }
        if (!enemyJunglerFound) return null
        // Marked before the message is chosen, so only one scuttle advice is given per reset,
        // whichever variant it is.
        firedOnce.add(RULE_SCUTTLE)

        // A tie counts as favourable. Level 3 against 3 gives INFO, and level 2 against 3 gives
        // the DANGER caution.
        return if (myLevel >= enemyLevel) {
            RoleAdvice(RULE_SCUTTLE, strings.get("jg_scuttle"), AdviceType.INFO, priority = 75)
        } else {
            RoleAdvice(RULE_SCUTTLE, strings.get("jg_scuttle_caution"), AdviceType.DANGER, priority = 75)
        }
    }

    private fun evaluateDeepWard(current: LiveClientDataDto, gameTime: Double,
                                  eloTuning: EloTuningConfig?): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.EARLY)) return null
        // Only a config that explicitly disables advanced rules blocks this; a null config lets it
        // run.
        if (eloTuning != null && !eloTuning.enableAdvancedRules) return null
        if (gameTime < DEEP_WARD_START || gameTime > DEEP_WARD_END) return null
        if (firedOnce.contains(RULE_DEEP_WARD)) return null

        firedOnce.add(RULE_DEEP_WARD)
        return RoleAdvice(RULE_DEEP_WARD, strings.get("jg_deep_ward"), AdviceType.INFO, priority = 70)
    }

    private fun evaluateVoidgrubs(current: LiveClientDataDto, gameTime: Double,
                                   objectiveTimings: ObjectiveTimings): RoleAdvice? {
        // The EARLY-phase result is passed to the gate rather than used to return early here.
        return voidgrubGate.evaluate(current, gameTime, objectiveTimings, GamePhase.isPhaseActive(gameTime, GamePhase.EARLY))
    }

    private fun evaluatePathingCheck(current: LiveClientDataDto, gameTime: Double): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.EARLY)) return null
        if (gameTime < PATHING_CHECK_START || gameTime > PATHING_CHECK_END) return null
        if (firedOnce.contains(RULE_PATHING_CHECK)) return null

        val localPlayer = current.allPlayers.firstOrNull { matchesActivePlayer(it, current.activePlayer) } ?: return null
        val creepScore = localPlayer.scores?.creepScore ?: return null

        // At or above 10 CS the rule is not marked, so later calls within the 120 to 180 window
        // check again. For example, 8 CS at 150 fires once.
        if (creepScore < PATHING_CS_THRESHOLD) {
            firedOnce.add(RULE_PATHING_CHECK)
            return RoleAdvice(RULE_PATHING_CHECK, strings.get("jg_pathing_check"), AdviceType.INFO, priority = 72)
        }

        return null
    }

    private fun evaluateDragonFirst(current: LiveClientDataDto, gameTime: Double,
                                     objectiveTimings: ObjectiveTimings): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.EARLY)) return null
        // The window runs from the first dragon spawn up to 360. If the spawn is set after 360,
        // the rule never fires.
        if (gameTime < objectiveTimings.dragonFirstSpawn || gameTime > DRAGON_FIRST_END) return null

        // A DragonKill event from either team ends the reminder, and a null event list is treated
        // as no kill.
        val dragonKilled = current.events?.events?.any { it.eventName == "DragonKill" } ?: false
        if (dragonKilled) return null

        if (isOnCooldown(RULE_DRAGON_FIRST, gameTime)) return null
        // Unlike the one-shot rules, this reminder repeats every 120 seconds while the dragon is
        // still up inside the window.
        setCooldown(RULE_DRAGON_FIRST, gameTime)
        return RoleAdvice(RULE_DRAGON_FIRST, strings.get("jg_dragon_first"), AdviceType.DANGER, priority = 82)
    }

}

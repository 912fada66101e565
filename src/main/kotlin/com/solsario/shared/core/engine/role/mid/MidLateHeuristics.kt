/*
 * Produces mid-lane macro advice from a live game snapshot through three rules, each returning at
 * most one advice and each gated by game phase and a per-rule cooldown stored in cooldowns under
 * the rule id. Every rule finds the active player in allPlayers, then the first opposing player
 * listed in a middle position, and records the current game time when it fires. The
 * processedEventIds set comes from the caller and is shared with it, so a kill consumed by the
 * cross-map rule stays marked outside this class. reset clears only the cooldowns, not the
 * processed event ids.
 */
package com.solsario.shared.core.engine.role.mid

import com.solsario.shared.core.engine.role.EloTuningConfig
import com.solsario.shared.core.engine.role.GamePhase
import com.solsario.shared.core.engine.role.ObjectiveTimings
import com.solsario.shared.core.engine.role.RoleAdvice
import com.solsario.shared.core.engine.role.TeamAdvantage
import com.solsario.shared.core.engine.role.evaluateTeamAdvantage
import com.solsario.shared.core.i18n.StringsProvider
import com.solsario.shared.datamodels.riot.AdviceType
import com.solsario.shared.datamodels.riot.LiveClientDataDto
import com.solsario.shared.datamodels.riot.getIdentity
import com.solsario.shared.datamodels.riot.matchesActivePlayer

/**
 * Mid laner late-game heuristics.
 *
 * Contains the 3 late/mid-game rules:
 * - mid_crossmap:    Deteta midlaner inimigo a participar em kill noutra lane
 * - mid_roam_late:   Mid inimigo morto/fraco → roam
 * - mid_group_up:    Time em desvantagem → reagrupar
 *
 * Cooldown macro: 120s para regras macro de mapa.
 */
class MidLateHeuristics(
    private val strings: StringsProvider,
    private val processedEventIds: MutableSet<Int>
) {
    // ── Per-rule cooldown state ──────────────────────────────────
    val cooldowns = mutableMapOf<String, Double>()

    /**
     * Runs cross-map, roam, then group-up; the returned list follows that call order rather than
     * priority, so it can hold zero to three items.
     */
    fun evaluate(
        current: LiveClientDataDto,
        gameTime: Double,
        eloTuning: EloTuningConfig?,
        objectiveTimings: ObjectiveTimings,
    ): List<RoleAdvice> {
        val adviceList = mutableListOf<RoleAdvice>()

        evaluateCrossMap(current, gameTime, eloTuning)?.let { adviceList.add(it) }
        evaluateRoamLate(current, gameTime, eloTuning)?.let { adviceList.add(it) }
        evaluateGroupUp(current, gameTime, eloTuning)?.let { adviceList.add(it) }

        return adviceList
    }

    fun reset() {
        cooldowns.clear()
    }

    // ── mid_crossmap ─────────────────────────────────────────────

    private fun evaluateCrossMap(
        current: LiveClientDataDto,
        gameTime: Double,
        eloTuning: EloTuningConfig?,
    ): RoleAdvice? {
        // Runs only in MID or LATE phase; a non-null tuning with enableAdvancedRules false turns
        // the rule off, while a null tuning leaves it on.
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.MID, GamePhase.LATE)) return null
        if (eloTuning != null && !eloTuning.enableAdvancedRules) return null
        // Uses the 120s macro base scaled by the tuning multiplier, so a multiplier of 1.5 blocks
        // the rule for 180s after it fires.
        if (isOnCooldown("mid_crossmap", gameTime, eloTuning)) return null

        val myPlayer = current.allPlayers.firstOrNull { it.matchesActivePlayer(current.activePlayer) } ?: return null
        val myTeam = myPlayer.team ?: return null

        // The first player whose team differs from the active player's and whose position is
        // MIDDLE or MID is taken; if none matches, the rule gives nothing.
        val enemyMid = current.allPlayers.firstOrNull { player ->
            player.team != myTeam && (player.position == "MIDDLE" || player.position == "MID")
        } ?: return null

        val enemyMidName = enemyMid.getIdentity() ?: return null

        // Takes the first unprocessed ChampionKill where the enemy mid killed or assisted and the
        // victim matches none of the active player's three name forms. The age must be under the
        // window: at gameTime 900, a kill at 875 (25s old) qualifies, but one at 870 (exactly 30s)
        // does not.
        val recentKillCrossMap = current.events?.events?.firstOrNull { event ->
            val eventId = event.eventID
            val eventTime = event.eventTime
            eventId != null
                && eventId !in processedEventIds
                && eventTime != null
                && (gameTime - eventTime) < CROSSMAP_EVENT_WINDOW
                && event.eventName == "ChampionKill"
                && (event.killerName == enemyMidName || event.assisters?.contains(enemyMidName) == true)
                && event.victimName !in listOf(myPlayer.summonerName, myPlayer.riotId, myPlayer.riotIdGameName)
        }

        if (recentKillCrossMap != null) {
            // Marking the event stops the same kill from firing this rule again once the cooldown
            // has lapsed.
            recentKillCrossMap.eventID?.let { processedEventIds.add(it) }
            setCooldown("mid_crossmap", gameTime)
            return RoleAdvice(
                ruleId = "mid_crossmap",
                message = strings.get("mid_crossmap"),
                type = AdviceType.INFO,
                priority = 78,
            )
        }

        return null
    }

    // ── mid_roam_late ────────────────────────────────────────────

    private fun evaluateRoamLate(
        current: LiveClientDataDto,
        gameTime: Double,
        eloTuning: EloTuningConfig?,
    ): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.LATE)) return null

        // This rule has its own 60s base instead of the macro one and checks the map directly
        // rather than through isOnCooldown; the tuning multiplier still scales it, so 0.5 gives
        // 30s.
        val cooldown = ROAM_LATE_COOLDOWN * (eloTuning?.cooldownMultiplier ?: 1.0)
        val lastFired = cooldowns["mid_roam_late"]
        if (lastFired != null && (gameTime - lastFired) < cooldown) return null

        val myPlayer = current.allPlayers.firstOrNull { it.matchesActivePlayer(current.activePlayer) } ?: return null
        val myTeam = myPlayer.team ?: return null

        // This may be null here, and then both checks below are false and the rule returns null.
        val enemyMid = current.allPlayers.firstOrNull { player ->
            player.team != myTeam && (player.position == "MIDDLE" || player.position == "MID")
        }

        val isEnemyMidDead = enemyMid?.isDead == true
        // Fires below 30% health: 500 of 2000 is 0.25 and fires, while 600 of 2000 is exactly 0.30
        // and does not.
        val isEnemyMidLow = enemyMid != null && enemyMid.championStats != null &&
            (enemyMid.championStats!!.currentHealth / enemyMid.championStats!!.maxHealth) < 0.30

        if (isEnemyMidDead || isEnemyMidLow) {
            cooldowns["mid_roam_late"] = gameTime
            // Death takes precedence, so a dead enemy mid always gets the dead message even if low
            // health would also hold.
            val messageKey = if (isEnemyMidDead) "mid_roam_late_dead" else "mid_roam_late_low"
            return RoleAdvice(
                ruleId = "mid_roam_late",
                message = strings.get(messageKey),
                type = AdviceType.INFO,
                priority = 85,
            )
        }

        return null
    }

    // ── mid_group_up ─────────────────────────────────────────────

    private fun evaluateGroupUp(
        current: LiveClientDataDto,
        gameTime: Double,
        eloTuning: EloTuningConfig?,
    ): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.LATE)) return null
        if (isOnCooldown("mid_group_up", gameTime, eloTuning)) return null

        val myPlayer = current.allPlayers.firstOrNull { it.matchesActivePlayer(current.activePlayer) } ?: return null

        // With no team evaluation available, the rule stays silent and sets no cooldown.
        val teamEval = evaluateTeamAdvantage(current, myPlayer.team) ?: return null

        // Fires when the team is down bodies, unless the overall evaluation still rates it AHEAD;
        // that case is held back even though fewer players are alive.
        if (teamEval.bodyAdvantage < 0 && teamEval.advantage != TeamAdvantage.AHEAD) {
            setCooldown("mid_group_up", gameTime)
            return RoleAdvice(
                ruleId = "mid_group_up",
                message = strings.get("mid_group_up"),
                type = AdviceType.DANGER,
                priority = 85,
            )
        }

        return null
    }

    // ── Cooldown helpers ─────────────────────────────────────────

    private fun isOnCooldown(ruleId: String, gameTime: Double, eloTuning: EloTuningConfig? = null): Boolean {
        // A rule that has never fired is never on cooldown.
        val lastFired = cooldowns[ruleId] ?: return false
        val multiplier = eloTuning?.cooldownMultiplier ?: 1.0
        return (gameTime - lastFired) < MACRO_COOLDOWN * multiplier
    }

    private fun setCooldown(ruleId: String, gameTime: Double) {
        cooldowns[ruleId] = gameTime
    }

    companion object {
        private const val RULE_CROSSMAP = "mid_crossmap"
        private const val RULE_ROAM_LATE = "mid_roam_late"
        private const val RULE_GROUP_UP = "mid_group_up"

        private const val MACRO_COOLDOWN = 120.0        // 2 min for macro rules
        private const val CROSSMAP_EVENT_WINDOW = 30.0   // Kill must be within last 30s
        private const val ROAM_LATE_COOLDOWN = 60.0
    }
}

/*
 * Produces up to two macro advices per call for a lane engine: a cross-map INFO when the enemy
 * laner recently killed or assisted in a champion kill, and a group-up DANGER when the team trails
 * in bodies late in the game. Each rule is gated by game phase and by a cooldown kept in this
 * instance, and firing records the game time. Reported kill events go into a processed-ID set
 * owned by the caller, so a kill is reported only once by any code sharing that set.
 */
package com.solsario.shared.core.engine.role

import com.solsario.shared.core.i18n.StringsProvider
import com.solsario.shared.datamodels.riot.AdviceType
import com.solsario.shared.datamodels.riot.EventDto
import com.solsario.shared.datamodels.riot.LiveClientDataDto
import com.solsario.shared.datamodels.riot.PlayerDto
import com.solsario.shared.datamodels.riot.getIdentity
import com.solsario.shared.datamodels.riot.matchesActivePlayer

/**
 * Cross-map awareness and group-up macro rules shared between lane engines.
 *
 * Group up: in LATE game, if the team is down in bodies and not AHEAD overall,
 *   warns the player to group up.
 *
 * Crossmap: if the enemy laner was killer or assister in a ChampionKill
 *   in the last 30s. Suggests considering rotation.
 *
 * Each engine provides its own rule prefix (cooldown keys), active phases
 * and enemy laner filter.
 */
open class LaneCrossMapHeuristics(
    private val strings: StringsProvider,
    private val processedEventIds: MutableSet<Int>,
    rulePrefix: String,
    private val crossMapPhases: Set<GamePhase>,
    private val isEnemyLaner: (position: String?) -> Boolean
) {

    /**
     * Last game time at which each rule fired, keyed by rule ID. A missing key means the rule has
     * never fired, so it is not on cooldown.
     */
    private val cooldowns = mutableMapOf<String, Double>()

    /**
     * The derived IDs serve both as cooldown keys and as string keys for the advice text; a prefix
     * of "mid" yields "mid_crossmap" and "mid_group_up".
     */
    private val ruleCrossmap = "${rulePrefix}_crossmap"
    private val ruleGroupUp = "${rulePrefix}_group_up"

    // ---------------------------------------------------------------------------
    // Public API
    // ---------------------------------------------------------------------------

    fun evaluate(
        current: LiveClientDataDto,
        gameTime: Double,
        eloTuning: EloTuningConfig?,
        objectiveTimings: ObjectiveTimings
    ): List<RoleAdvice> {
        val adviceList = mutableListOf<RoleAdvice>()
        // Cross-map runs first, so when both rules fire its advice comes before the group-up
        // advice in the list.
        evaluateCrossMap(current, gameTime, eloTuning)?.let { adviceList.add(it) }
        evaluateGroupUp(current, gameTime, eloTuning)?.let { adviceList.add(it) }
        return adviceList
    }

    /**
     * Clears only the cooldowns. The processed event IDs belong to the caller, which must clear
     * them itself.
     */
    fun reset() {
        cooldowns.clear()
    }

    // ---------------------------------------------------------------------------
    // Cooldown helpers
    // ---------------------------------------------------------------------------

    private fun isOnCooldown(ruleId: String, gameTime: Double, eloTuning: EloTuningConfig? = null): Boolean {
        val lastFired = cooldowns[ruleId] ?: return false
        val multiplier = eloTuning?.cooldownMultiplier ?: 1.0
        // The 120 s base window scales with the tuning multiplier. A rule fired at 600 with
        // multiplier 1.5 has a 180 s window, so it is still blocked at 700 and free again at 780;
        // without tuning the window stays at 120 s.
        return (gameTime - lastFired) < (MACRO_COOLDOWN * multiplier)
    }

    private fun setCooldown(ruleId: String, gameTime: Double) {
        cooldowns[ruleId] = gameTime
    }

    // ---------------------------------------------------------------------------
    // Cross-map / cross-lane
    // ---------------------------------------------------------------------------

    private fun evaluateCrossMap(
        current: LiveClientDataDto,
        gameTime: Double,
        eloTuning: EloTuningConfig?
    ): RoleAdvice? {
        if (!crossMapReady(gameTime, eloTuning)) return null

        // Any missing piece returns null before the cooldown or the processed IDs are touched, so
        // the rule simply tries again on the next call.
        val me = current.allPlayers.firstOrNull { it.matchesActivePlayer(current.activePlayer) } ?: return null
        val myTeam = me.team ?: return null

        val enemyLaner = findEnemyLaner(current, myTeam) ?: return null
        val enemyLanerName = enemyLaner.getIdentity() ?: return null

        val recentKillEvent = findRecentKillEvent(current, gameTime, enemyLanerName) ?: return null
        // Marking the event processed stops later calls from matching this kill again while it is
        // still inside the 30 s window.
        recentKillEvent.eventID?.let { processedEventIds.add(it) }

        setCooldown(ruleCrossmap, gameTime)
        return RoleAdvice(
            ruleId = ruleCrossmap,
            text = strings.get(ruleCrossmap),
            type = com.solsario.shared.datamodels.riot.AdviceType.INFO,
            priority = CROSSMAP_PRIORITY
        )
    }

    private fun crossMapReady(gameTime: Double, eloTuning: EloTuningConfig?): Boolean {
        val phase = GamePhase.getGamePhase(gameTime)
        // Only phases in the engine's set allow the rule. A null tuning passes the next check,
        // which blocks only when advanced rules are explicitly turned off.
        if (phase !in crossMapPhases) return false
        // Check advanced rules enabled
        if (eloTuning != null && !eloTuning.enableAdvancedRules) return false
        return !isOnCooldown(ruleCrossmap, gameTime, eloTuning)
    }

    /** Finds the first player on the opposite team whose position matches the enemy laner filter. */
    private fun findEnemyLaner(current: LiveClientDataDto, myTeam: String): PlayerDto? =
        current.allPlayers.firstOrNull {
            // When several players match, the first in allPlayers order wins; the position passed
            // to the filter may be null.
            it.team != myTeam && isEnemyLaner(it.position)
        }

    /** Finds a recent ChampionKill event involving the enemy laner that hasn't been processed yet. */
    private fun findRecentKillEvent(
        current: LiveClientDataDto,
        gameTime: Double,
        enemyLanerName: String
    ): EventDto? =
        current.events?.events?.firstOrNull { event ->
            val id = event.eventID ?: return@firstOrNull false
            // Events that lack an ID or a time are never matched.
            if (id in processedEventIds) return@firstOrNull false
            val evtTime = event.eventTime ?: return@firstOrNull false
            // Recent means strictly under 30 s: at game time 900, an event at 875 qualifies and
            // one at 870 does not.
            val isRecent = (gameTime - evtTime) < CROSSMAP_EVENT_WINDOW
            val isKill = event.eventName == "ChampionKill"
            val enemyIsKiller = event.killerName == enemyLanerName
            // Killer and assister names must equal the getIdentity string exactly to count.
            val enemyIsAssister = event.assisters?.contains(enemyLanerName) == true
            isRecent && isKill && (enemyIsKiller || enemyIsAssister)
        }

    // ---------------------------------------------------------------------------
    // Group Up (LATE)
    // ---------------------------------------------------------------------------

    private fun evaluateGroupUp(
        current: LiveClientDataDto,
        gameTime: Double,
        eloTuning: EloTuningConfig?
    ): RoleAdvice? {
        if (!groupUpReady(gameTime, eloTuning)) return null

        val me = current.allPlayers.firstOrNull { it.matchesActivePlayer(current.activePlayer) } ?: return null
        val myTeam = me.team ?: return null

        val advantage = evaluateTeamAdvantage(current, myTeam) ?: return null
        // Both conditions must hold. A body deficit of 1 rated anything other than AHEAD fires;
        // the same deficit rated AHEAD, or even bodies, does not.
        val isBehind = advantage.bodyAdvantage < 0 && advantage.advantage != TeamAdvantage.AHEAD
        if (!isBehind) return null

        setCooldown(ruleGroupUp, gameTime)
        return RoleAdvice(
            ruleId = ruleGroupUp,
            text = strings.get(ruleGroupUp),
            type = com.solsario.shared.datamodels.riot.AdviceType.DANGER,
            priority = GROUP_UP_PRIORITY
        )
    }

    private fun groupUpReady(gameTime: Double, eloTuning: EloTuningConfig?): Boolean {
        // Unlike cross-map, this rule is gated only by the LATE phase and the cooldown, not by the
        // advanced-rules flag.
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.LATE)) return false
        return !isOnCooldown(ruleGroupUp, gameTime, eloTuning)
    }

    private companion object {
        private const val MACRO_COOLDOWN = 120.0

        /** Event window for cross-map rule (last 30 seconds). */
        private const val CROSSMAP_EVENT_WINDOW = 30.0

        private const val CROSSMAP_PRIORITY = 78
        private const val GROUP_UP_PRIORITY = 85
    }
}

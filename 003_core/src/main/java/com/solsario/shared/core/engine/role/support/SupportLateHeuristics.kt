package com.solsario.shared.core.engine.role.support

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
 * Late-game + Elo-dependent heuristics for the SUPPORT role.
 */
class SupportLateHeuristics(
    private val strings: StringsProvider,
    private val processedEventIds: MutableSet<Int>
) {

    companion object {
        private const val RULE_CROSSMAP = "supp_crossmap"
        private const val RULE_GROUP_UP = "supp_group_up"
        private const val MACRO_COOLDOWN = 120.0
        private const val CROSSMAP_EVENT_WINDOW = 30.0
    }

    // State
    private val cooldowns = mutableMapOf<String, Double>()

    fun evaluate(
        current: LiveClientDataDto,
        gameTime: Double,
        eloTuning: EloTuningConfig?,
        objectiveTimings: ObjectiveTimings
    ): List<RoleAdvice> {
        val advices = mutableListOf<RoleAdvice>()

        evaluateCrossMap(current, gameTime, eloTuning)?.let { advices += it }
        evaluateGroupUp(current, gameTime, eloTuning)?.let { advices += it }

        return advices
    }

    fun reset() {
        cooldowns.clear()
    }

    private fun isOnCooldown(ruleId: String, gameTime: Double, eloTuning: EloTuningConfig? = null): Boolean {
        val lastFired = cooldowns[ruleId] ?: return false
        val multiplier = eloTuning?.cooldownMultiplier ?: 1.0
        return gameTime - lastFired < MACRO_COOLDOWN * multiplier
    }

    private fun setCooldown(ruleId: String, gameTime: Double) {
        cooldowns[ruleId] = gameTime
    }

    /**
     * Rule 5: Cross-Map Awareness
     * In mid/late game, fires CROSSMAP ONLY if the enemy support killed or assisted
     * in a kill within the last 30 seconds. Each kill event is used once.
     * Cooldown: 120s (scaled by the Elo cooldown multiplier).
     */
    private fun evaluateCrossMap(current: LiveClientDataDto, gameTime: Double, eloTuning: EloTuningConfig?): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.MID, GamePhase.LATE)) return null
        if (eloTuning != null && !eloTuning.enableAdvancedRules) return null
        if (isOnCooldown(RULE_CROSSMAP, gameTime, eloTuning)) return null
        val me = current.allPlayers.firstOrNull { matchesActivePlayer(it, current.activePlayer) }
            ?: return null
        val myTeam = me.team ?: return null
        val enemySupport = current.allPlayers.firstOrNull { p ->
            p.team != myTeam && p.position == "UTILITY"
        } ?: return null
        val enemySupportName = enemySupport.getIdentity() ?: return null
        val recentKill = current.events?.events?.firstOrNull { evt ->
            val eventId = evt.eventID
            if (eventId == null || eventId in processedEventIds) return@firstOrNull false
            val time = evt.eventTime
            time != null && gameTime - time < CROSSMAP_EVENT_WINDOW &&
                evt.eventName == "ChampionKill" &&
                (evt.killerName == enemySupportName || evt.assisters?.contains(enemySupportName) == true)
        }
        if (recentKill == null) return null
        recentKill.eventID?.let { processedEventIds.add(it) }
        setCooldown(RULE_CROSSMAP, gameTime)
        return RoleAdvice(
            id = RULE_CROSSMAP,
            message = strings.get(RULE_CROSSMAP),
            type = AdviceType.INFO,
            priority = 78
        )
    }

    /**
     * Rule 6 [Elo-dependent]: Group Up Prompt
     * Fires in the late game if the enemy team outnumbers our team AND we are NOT ahead.
     * Cooldown: 120s (scaled by the Elo cooldown multiplier).
     */
    private fun evaluateGroupUp(current: LiveClientDataDto, gameTime: Double, eloTuning: EloTuningConfig?): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.LATE)) return null
        if (isOnCooldown(RULE_GROUP_UP, gameTime, eloTuning)) return null
        val me = current.allPlayers.firstOrNull { matchesActivePlayer(it, current.activePlayer) }
            ?: return null
        val evaluation = evaluateTeamAdvantage(current, me.team) ?: return null
        if (evaluation.bodyAdvantage >= 0) return null
        if (evaluation.advantage == TeamAdvantage.AHEAD) return null
        setCooldown(RULE_GROUP_UP, gameTime)
        return RoleAdvice(
            id = RULE_GROUP_UP,
            message = strings.get(RULE_GROUP_UP),
            type = AdviceType.DANGER,
            priority = 85
        )
    }
}

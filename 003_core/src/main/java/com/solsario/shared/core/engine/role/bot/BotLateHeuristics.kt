package com.solsario.shared.core.engine.role.bot

import com.solsario.shared.core.engine.role.EloTuningConfig
import com.solsario.shared.core.engine.role.GamePhase
import com.solsario.shared.core.engine.role.ObjectiveTimings
import com.solsario.shared.core.engine.role.RoleAdvice
import com.solsario.shared.core.engine.role.TeamAdvantage
import com.solsario.shared.core.engine.role.evaluateTeamAdvantage
import com.solsario.shared.core.i18n.StringsProvider
import com.solsario.shared.datamodels.riot.AdviceType
import com.solsario.shared.datamodels.riot.LiveClientDataDto
import com.solsario.shared.datamodels.riot.matchesActivePlayer
import com.solsario.shared.datamodels.riot.getIdentity

/**
 * Heuristicas de macro para LATE — Bot/ADC (Bottom lane).
 *
 * Observaciones:
 * - Cross-map kill: el bot enemigo participa en una kill reciente lejos de su linea
 * - Group up: el equipo esta en desventaja y conviene agruparse
 */
class BotLateHeuristics(
    private val strings: StringsProvider,
    private val processedEventIds: MutableSet<Int>,
) {
    companion object {
        private const val RULE_CROSSMAP = "bot_crossmap"
        private const val RULE_GROUP_UP = "bot_group_up"
        private const val MACRO_COOLDOWN = 120.0
        // Ventana temporal (segundos) para detectar kills cross-map bot recientes en la fase late
        private const val CROSSMAP_EVENT_WINDOW = 30.0
    }

    private val cooldowns = mutableMapOf<String, Double>()

    fun evaluate(
        current: LiveClientDataDto,
        gameTime: Double,
        eloTuning: EloTuningConfig?,
        objectiveTimings: ObjectiveTimings,
    ): List<RoleAdvice> {
        val advices = mutableListOf<RoleAdvice>()

        evaluateCrossMap(current, gameTime, eloTuning)?.let { advices.add(it) }
        evaluateGroupUp(current, gameTime, eloTuning)?.let { advices.add(it) }

        return advices
    }

    fun reset() { cooldowns.clear() }

    private fun isOnCooldown(ruleId: String, gameTime: Double, eloTuning: EloTuningConfig? = null): Boolean {
        val lastFired = cooldowns[ruleId] ?: return false
        val effectiveCooldown = MACRO_COOLDOWN * (eloTuning?.cooldownMultiplier ?: 1.0)
        return (gameTime - lastFired) < effectiveCooldown
    }

    private fun setCooldown(ruleId: String, gameTime: Double) { cooldowns[ruleId] = gameTime }

    // --- Heuristica 1: Cross-map kill ---
    // Usamos un heuristic simple: eventos ChampionKill recientes donde participa el rival bot
    private fun evaluateCrossMap(
        current: LiveClientDataDto,
        gameTime: Double,
        eloTuning: EloTuningConfig?,
    ): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.LATE)) return null
        if (eloTuning != null && !eloTuning.enableAdvancedRules) return null
        if (isOnCooldown(RULE_CROSSMAP, gameTime, eloTuning)) return null

        val me = current.allPlayers.find { matchesActivePlayer(it, current.activePlayer) } ?: return null
        val myTeam = me.team ?: return null
        val enemyBot = current.allPlayers
            .find { it.team != myTeam && (it.position == "BOTTOM" || it.position == "ADC" || it.position == "CARRY") }
            ?: return null
        val enemyBotName = getIdentity(enemyBot) ?: return null

        // Check if enemy bot killed or assisted recently — cross-map opportunity
        val recentKill = current.events?.events?.find { event ->
            val eventId = event.eventID ?: return@find false
            if (eventId in processedEventIds) return@find false
            val t = event.eventTime ?: return@find false
            (gameTime - t) < CROSSMAP_EVENT_WINDOW &&
            event.eventName == "ChampionKill" &&
            (event.killerName == enemyBotName || event.assisters?.contains(enemyBotName) == true)
        }
        if (recentKill != null) {
            recentKill.eventID?.let { processedEventIds.add(it) }
            setCooldown(RULE_CROSSMAP, gameTime)
            return RoleAdvice(
                id = RULE_CROSSMAP,
                text = strings[RULE_CROSSMAP],
                type = AdviceType.INFO,
                priority = 78,
            )
        }

        return null
    }

    // --- Heuristica 2: Group up (ventaja de equipo en contra) ---
    private fun evaluateGroupUp(
        current: LiveClientDataDto,
        gameTime: Double,
        eloTuning: EloTuningConfig?,
    ): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.LATE)) return null
        if (isOnCooldown(RULE_GROUP_UP, gameTime, eloTuning)) return null

        val me = current.allPlayers.find { matchesActivePlayer(it, current.activePlayer) } ?: return null
        val result = evaluateTeamAdvantage(current, me.team) ?: return null
        // Solo alertar si estamos abajo como equipo
        if (result.bodyAdvantage >= 0) return null

        if (result.advantage == TeamAdvantage.AHEAD) return null

        setCooldown(RULE_GROUP_UP, gameTime)
        return RoleAdvice(
            id = RULE_GROUP_UP,
            text = strings[RULE_GROUP_UP],
            type = AdviceType.DANGER,
            priority = 85,
        )
    }
}

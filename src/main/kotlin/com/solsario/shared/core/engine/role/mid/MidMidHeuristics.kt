/*
 * Produces mid-game advice for the mid role: roaming when the enemy mid is dead or low, voidgrub
 * timing, herald rotation and the role quest. evaluate runs the four checks in that order and
 * collects any non-null results. Roam and herald are throttled by last-fire times in cooldowns,
 * and the role quest fires once through firedOnce. Voidgrub logic is handed to a VoidgrubGate, and
 * reset clears all three so the instance can serve another game.
 */
package com.solsario.shared.core.engine.role.mid

import com.solsario.shared.core.engine.role.EloTuningConfig
import com.solsario.shared.core.engine.role.GamePhase
import com.solsario.shared.core.engine.role.ObjectiveTimings
import com.solsario.shared.core.engine.role.RoleAdvice
import com.solsario.shared.core.engine.role.VoidgrubGate
import com.solsario.shared.core.i18n.StringsProvider
import com.solsario.shared.datamodels.riot.AdviceType
import com.solsario.shared.datamodels.riot.LiveClientDataDto
import com.solsario.shared.datamodels.riot.matchesActivePlayer

/**
 * Regras de fase mid para Mid Laner.
 */
class MidMidHeuristics(private val strings: StringsProvider) {

    companion object {
        private const val RULE_ROAM = "mid_roam"
        private const val RULE_VOIDGRUBS = "mid_voidgrubs"
        private const val RULE_HERALD_ROTATION = "mid_herald_rotation"
        private const val RULE_ROLE_QUEST = "mid_role_quest"

        private const val ROAM_COOLDOWN = 45.0
        private const val HERALD_ROTATION_END = 1020.0
        private const val ROLE_QUEST_START = 600.0
        private const val MACRO_COOLDOWN = 120.0
    }

    private val firedOnce = mutableSetOf<String>()
    val cooldowns = mutableMapOf<String, Double>()
    /**
     * Built with the same 120 s macro cooldown as this class's other rules; reset resets it along
     * with the local state.
     */
    private val voidgrubGate = VoidgrubGate(RULE_VOIDGRUBS, strings, MACRO_COOLDOWN)

    fun evaluate(
        current: LiveClientDataDto,
        gameTime: Double,
        eloTuning: EloTuningConfig?,
        objectiveTimings: ObjectiveTimings,
    ): List<RoleAdvice> = buildList {
        evaluateRoam(current, gameTime, eloTuning)?.let { add(it) }
        evaluateVoidgrubs(current, gameTime, objectiveTimings, eloTuning)?.let { add(it) }
        evaluateHeraldRotation(current, gameTime, objectiveTimings, eloTuning)?.let { add(it) }
        evaluateRoleQuest(gameTime, objectiveTimings)?.let { add(it) }
    }

    fun reset() { firedOnce.clear(); cooldowns.clear(); voidgrubGate.reset() }

    private fun isOnCooldown(ruleId: String, gameTime: Double): Boolean {
        val lastFired = cooldowns[ruleId] ?: return false
        // Roam uses a 45 s cooldown, and every other rule id uses 120 s.
        val cooldown = when (ruleId) {
            RULE_ROAM -> ROAM_COOLDOWN
            else -> MACRO_COOLDOWN
        }
        return (gameTime - lastFired) < cooldown
    }

    private fun setCooldown(ruleId: String, gameTime: Double) { cooldowns[ruleId] = gameTime }

    // ── Roam para lane morta ────────────────────────────────────────────────────
    private fun evaluateRoam(
        current: LiveClientDataDto,
        gameTime: Double,
        eloTuning: EloTuningConfig?,
    ): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.MID)) return null
        // The roam cooldown is scaled by the tuning multiplier, so a multiplier of 1.5 gives 67.5
        // s; the map is read directly here so that this scaled value applies.
        val cooldown = ROAM_COOLDOWN * (eloTuning?.cooldownMultiplier ?: 1.0)
        if (cooldowns[RULE_ROAM]?.let { gameTime - it < cooldown } == true) return null

        val myPlayer = current.allPlayers.firstOrNull { it.matchesActivePlayer(current.activePlayer) } ?: return null
        val myTeam = myPlayer.team ?: return null

        // Verifica se enemigo do lane está morto ou low
        val enemyMid = current.allPlayers.firstOrNull {
            it.team != myTeam &&
            (it.position == "MIDDLE" || it.position == "MID")
        }
        val enemyDead = enemyMid?.isDead == true
        // Low means under 30% health, for example 500 of 2000 is 0.25; when both flags are set,
        // dead wins in the message key.
        val enemyLow = enemyMid?.championStats?.let { it.currentHealth / it.maxHealth < 0.3 } == true

        if (!enemyDead && !enemyLow) return null

        cooldowns[RULE_ROAM] = gameTime
        val key = if (enemyDead) "mid_roam_dead" else "mid_roam_low"
        return RoleAdvice(RULE_ROAM, strings.get(key), AdviceType.INFO, 85)
    }

    // ── Voidgrubs ──────────────────────────────────────────────────────────────
    private fun evaluateVoidgrubs(
        current: LiveClientDataDto,
        gameTime: Double,
        objectiveTimings: ObjectiveTimings,
        eloTuning: EloTuningConfig?,
    ): RoleAdvice? {
        // MID habilitado pro early+mid.
        val phaseActive = GamePhase.isPhaseActive(gameTime, GamePhase.EARLY, GamePhase.MID)
        return voidgrubGate.evaluate(current, gameTime, objectiveTimings, phaseActive, eloTuning)
    }

    // ── Rotação Herald ──────────────────────────────────────────────────────────
    private fun evaluateHeraldRotation(
        current: LiveClientDataDto,
        gameTime: Double,
        objectiveTimings: ObjectiveTimings,
        eloTuning: EloTuningConfig?,
    ): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.MID)) return null
        // A null tuning config leaves advanced rules on; only a config with enableAdvancedRules
        // false turns herald advice off.
        if (eloTuning != null && !eloTuning.enableAdvancedRules) return null
        // The window runs from herald spawn to 1020 s inclusive and also requires hasHerald.
        val active = gameTime >= objectiveTimings.heraldSpawn && gameTime <= HERALD_ROTATION_END
        if (!active || !objectiveTimings.hasHerald) return null

        // Any event whose name contains Herald suppresses the advice.
        if (current.events?.events?.any { it.eventName?.contains("Herald") == true } == true) return null
        if (isOnCooldown(RULE_HERALD_ROTATION, gameTime)) return null
        setCooldown(RULE_HERALD_ROTATION, gameTime)
        return RoleAdvice(RULE_HERALD_ROTATION,
            strings.get("mid_herald_rotation"), AdviceType.DANGER, 78)
    }

    // ── Quest de Role (10 minutos) ────────────────────────────────────────────
    private fun evaluateRoleQuest(
        gameTime: Double,
        objectiveTimings: ObjectiveTimings,
    ): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.MID)) return null
        // The window runs from 600 s to one minute after herald spawn, so a herald spawn before
        // 540 s leaves it empty.
        val questWindow = gameTime >= ROLE_QUEST_START &&
            gameTime <= objectiveTimings.heraldSpawn + 60.0
        if (!questWindow) return null
        if (firedOnce.contains(RULE_ROLE_QUEST)) return null
        // Fires once per reset, at the first call inside the window.
        firedOnce.add(RULE_ROLE_QUEST)
        return RoleAdvice(RULE_ROLE_QUEST,
            strings.get("mid_role_quest"), AdviceType.POWER_SPIKE, 70)
    }
}

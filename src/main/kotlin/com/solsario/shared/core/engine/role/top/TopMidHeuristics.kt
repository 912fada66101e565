/*
 * Turns a live game snapshot into TOP-lane coaching advice. evaluate runs six independent rule
 * checks in a fixed order and collects each non-null RoleAdvice. Each check reads the snapshot,
 * the game time in seconds and optional tuning, and records when it fired. Three pieces of state
 * carry over between calls: per-rule last-fire times, one-shot rule ids, and kill event ids
 * already used. reset clears all three, so state left from an earlier game no longer holds back
 * advice.
 */
package com.solsario.shared.core.engine.role.top

import com.solsario.shared.core.engine.role.EloTuningConfig
import com.solsario.shared.core.engine.role.GamePhase
import com.solsario.shared.core.engine.role.ObjectiveTimings
import com.solsario.shared.core.engine.role.RoleAdvice
import com.solsario.shared.core.engine.role.enemyLanerCreepScore
import com.solsario.shared.core.i18n.StringsProvider
import com.solsario.shared.datamodels.riot.AdviceType
import com.solsario.shared.datamodels.riot.LiveClientDataDto
import com.solsario.shared.datamodels.riot.getIdentity
import com.solsario.shared.datamodels.riot.matchesActivePlayer

/** Heuristic rules for the TOP role. */
class TopMidHeuristics(private val strings: StringsProvider) {

    /**
     * Holds rule ids that may fire only once until reset. Only the role quest rule uses it.
     */
    private val firedOnce = mutableSetOf<String>()
    /**
     * Maps each rule id to the game time it last fired. Each check compares against this map and
     * writes to it when it fires.
     */
    private val cooldowns = mutableMapOf<String, Double>()
    /**
     * Holds the ids of kill events that have already triggered the cross-map rule.
     */
    private val processedEventIds = mutableSetOf<Int>()  // Dedup de eventos

    companion object {
        private const val RULE_1V1 = "top_1v1"
        private const val RULE_SPLIT = "top_split"
        private const val RULE_CROSSMAP_MID = "top_crossmap_mid"
        private const val RULE_HERALD_ROTATION = "top_herald_rotation"
        private const val RULE_ROLE_QUEST = "top_role_quest"
        private const val RULE_TP_BOT = "top_tp_bot"

        // Cooldowns in seconds. evaluate1v1 and evaluateSplit scale these by
        // eloTuning.cooldownMultiplier, but isOnCooldown uses the unscaled value from cooldownFor.
        private const val ONE_VS_ONE_COOLDOWN = 45.0
        private const val SPLIT_COOLDOWN = 90.0
        private const val MACRO_COOLDOWN = 120.0

        // Game seconds, where 1020 is 17:00. The herald rotation window ends here, and the role
        // quest window starts at 600.
        private const val HERALD_ROTATION_END = 1020.0
        private const val ROLE_QUEST_START = 600.0
        private const val CROSSMAP_EVENT_WINDOW = 30.0
    }

    /**
     * List order follows call order. Each check sets its cooldown when it fires, so a second call
     * at the same gameTime returns less advice.
     */
    fun evaluate(
        current: LiveClientDataDto,
        gameTime: Double,
        eloTuning: EloTuningConfig?,
        objectiveTimings: ObjectiveTimings
    ): List<RoleAdvice> = buildList {
        evaluate1v1(current, gameTime, eloTuning)?.let { add(it) }
        evaluateSplit(current, gameTime, eloTuning)?.let { add(it) }
        evaluateCrossMapMid(current, gameTime, eloTuning)?.let { add(it) }
        evaluateHeraldRotation(current, gameTime, objectiveTimings, eloTuning)?.let { add(it) }
        evaluateRoleQuest(gameTime, objectiveTimings)?.let { add(it) }
        evaluateTpBot(current, gameTime, eloTuning)?.let { add(it) }
    }

    /**
     * Returns the live mutable map behind a read-only type, so callers see later updates.
     */
    fun getCooldowns(): Map<String, Double> = cooldowns

    fun reset() {
        firedOnce.clear()
        cooldowns.clear()
        processedEventIds.clear()
    }

    /**
     * Worked example: a rule fired at 300 with the 120 macro cooldown is still blocked at 419 (119
     * < 120) and allowed again at 420.
     */
    private fun isOnCooldown(ruleId: String, gameTime: Double): Boolean {
        val lastFired = cooldowns[ruleId] ?: return false
        val cooldownDuration = cooldownFor(ruleId)
        return (gameTime - lastFired) < cooldownDuration
    }

    /**
     * Any id other than 1v1 or split falls through to 120 s, which covers the cross-map, herald
     * and TP bot rules.
     */
    private fun cooldownFor(ruleId: String): Double = when (ruleId) {
        RULE_1V1 -> ONE_VS_ONE_COOLDOWN
        RULE_SPLIT -> SPLIT_COOLDOWN
        else -> MACRO_COOLDOWN
    }

    private fun setCooldown(ruleId: String, gameTime: Double) {
        cooldowns[ruleId] = gameTime
    }

    private fun evaluate1v1(
        current: LiveClientDataDto,
        gameTime: Double,
        eloTuning: EloTuningConfig?
    ): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.MID)) return null
        val baseCooldown = ONE_VS_ONE_COOLDOWN
        // With a multiplier of 1.5 the wait becomes 67.5 s. A null tuning keeps 45 s.
        val cooldown = baseCooldown * (eloTuning?.cooldownMultiplier ?: 1.0)
        val lastFired = cooldowns[RULE_1V1]
        if (lastFired != null && (gameTime - lastFired) < cooldown) return null

        val player = current.allPlayers.find {
            matchesActivePlayer(it, current.activePlayer)
        } ?: return null
        val playerTeam = player.team ?: return null

        // No early return here. If no enemy top is found, both flags below are false and the
        // method returns null.
        val enemyTop = current.allPlayers.find {
            it.team != playerTeam && (it.position == "TOP" || it.position == "TOP_LANE")
        }

        val enemyDead = enemyTop?.isDead == true
        val enemyLowHp = enemyTop?.championStats?.let {
            (it.currentHealth / it.maxHealth) < 0.30
        } == true

        // Dead wins over low HP when choosing the message. Example: 250/1000 HP is a ratio of
        // 0.25, below 0.30, so a living enemy gets the low-HP message.
        if (enemyDead || enemyLowHp) {
            cooldowns[RULE_1V1] = gameTime
            val message = if (enemyDead) strings.get("top_1v1_dead") else strings.get("top_1v1_low")
            return RoleAdvice(RULE_1V1, message, AdviceType.INFO, 85)
        }

        return null
    }

    private fun evaluateSplit(
        current: LiveClientDataDto,
        gameTime: Double,
        eloTuning: EloTuningConfig?
    ): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.MID)) return null
        val baseCooldown = SPLIT_COOLDOWN
        val cooldown = baseCooldown * (eloTuning?.cooldownMultiplier ?: 1.0)
        val lastFired = cooldowns[RULE_SPLIT]
        if (lastFired != null && (gameTime - lastFired) < cooldown) return null

        val player = current.allPlayers.find {
            matchesActivePlayer(it, current.activePlayer)
        } ?: return null
        val playerTeam = player.team ?: return null
        // Missing scores count as 0 CS, which can only lower the lead.
        val playerCs = player.scores?.creepScore ?: 0

        val enemyCs = enemyLanerCreepScore(current, playerTeam) {
            it == "TOP" || it == "TOP_LANE"
        }
        // Example: 80 own CS against 67 gives 13, which meets the default threshold of 12 and
        // fires.
        val csDiff = playerCs - enemyCs
        val threshold = eloTuning?.csLeadThreshold ?: 12

        if (csDiff >= threshold) {
            cooldowns[RULE_SPLIT] = gameTime
            return RoleAdvice(RULE_SPLIT, strings.get("top_split"), AdviceType.INFO, 75)
        }

        return null
    }

    private fun evaluateCrossMapMid(
        current: LiveClientDataDto,
        gameTime: Double,
        eloTuning: EloTuningConfig?
    ): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.MID)) return null
        // The rule runs when tuning is null or enableAdvancedRules is true. Only an explicit false
        // disables it.
        if (eloTuning?.enableAdvancedRules != false) {
            if (isOnCooldown(RULE_CROSSMAP_MID, gameTime)) return null
        } else {
            return null
        }

        val player = current.allPlayers.find {
            matchesActivePlayer(it, current.activePlayer)
        } ?: return null
        val playerTeam = player.team ?: return null

        val enemyTop = current.allPlayers.find {
            it.team != playerTeam && (it.position == "TOP" || it.position == "TOP_LANE")
        } ?: return null

        val enemyTopName = getIdentity(enemyTop) ?: return null

        // Takes the first event that is not yet processed, happened less than 30 s ago, is a
        // ChampionKill, and has the enemy top as killer or assister. Events without an id or time
        // are skipped.
        val recentCkEvent = current.events?.events?.firstOrNull { event ->
            val eventId = event.eventID ?: return@firstOrNull false
            if (eventId in processedEventIds) return@firstOrNull false

            val eventTime = event.eventTime ?: return@firstOrNull false
            (gameTime - eventTime) < CROSSMAP_EVENT_WINDOW &&
                event.eventName == "ChampionKill" &&
                (event.killerName == enemyTopName || event.assisters?.contains(enemyTopName) == true)
        } ?: return null

        // Recording the id keeps this kill from firing the rule again, even after the cooldown has
        // passed.
        recentCkEvent.eventID?.let { processedEventIds.add(it) }

        setCooldown(RULE_CROSSMAP_MID, gameTime)
        return RoleAdvice(RULE_CROSSMAP_MID, strings.get("top_crossmap_mid"), AdviceType.INFO, 78)
    }

    private fun evaluateHeraldRotation(
        current: LiveClientDataDto,
        gameTime: Double,
        objectiveTimings: ObjectiveTimings,
        eloTuning: EloTuningConfig?
    ): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.MID)) return null
        if (eloTuning?.enableAdvancedRules != false) {
            if (isOnCooldown(RULE_HERALD_ROTATION, gameTime)) return null
        } else {
            return null
        }

        // The range is inclusive. If heraldSpawn is later than 1020, the range is empty and the
        // rule never fires.
        if (gameTime !in objectiveTimings.heraldSpawn..HERALD_ROTATION_END) return null
        if (!objectiveTimings.hasHerald) return null

        // Any event whose name contains "Herald" counts as the herald being taken, whichever team
        // took it.
        val heraldKilled = current.events?.events?.any {
            it.eventName?.contains("Herald") == true
        } == true

        if (heraldKilled) return null

        setCooldown(RULE_HERALD_ROTATION, gameTime)
        return RoleAdvice(RULE_HERALD_ROTATION, strings.get("top_herald_rotation"), AdviceType.DANGER, 78)
    }

    private fun evaluateRoleQuest(gameTime: Double, objectiveTimings: ObjectiveTimings): RoleAdvice? {
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.MID)) return null
        // Fires once between 600 s and 60 s after herald spawn, inclusive. If heraldSpawn + 60 is
        // below 600, the window is empty.
        if (gameTime !in ROLE_QUEST_START..(objectiveTimings.heraldSpawn + 60.0)) return null
        if (RULE_ROLE_QUEST in firedOnce) return null

        firedOnce.add(RULE_ROLE_QUEST)
        return RoleAdvice(RULE_ROLE_QUEST, strings.get("top_role_quest"), AdviceType.POWER_SPIKE, 75)
    }

    private fun evaluateTpBot(
        current: LiveClientDataDto,
        gameTime: Double,
        eloTuning: EloTuningConfig?
    ): RoleAdvice? {
        // Unlike the other rules, this one runs in every phase that is not EARLY.
        if (GamePhase.isPhaseActive(gameTime, GamePhase.EARLY)) return null
        if (eloTuning?.enableAdvancedRules != false) {
            if (isOnCooldown(RULE_TP_BOT, gameTime)) return null
        } else {
            return null
        }

        val player = current.allPlayers.find {
            matchesActivePlayer(it, current.activePlayer)
        } ?: return null
        val playerTeam = player.team ?: return null

        val enemyTop = current.allPlayers.find {
            it.team != playerTeam && (it.position == "TOP" || it.position == "TOP_LANE")
        } ?: return null

        // A null isDead is treated as alive, so the rule stays silent.
        if (enemyTop.isDead != true) return null

        val recentBotKill = current.events?.events?.any { event ->
            if (event.eventName != "ChampionKill") return@any false
            val eventTime = event.eventTime ?: return@any false
            if ((gameTime - eventTime) >= CROSSMAP_EVENT_WINDOW) return@any false

            // Victims are matched by summoner name or riot id. A kill whose victim matches no
            // player is ignored.
            val victim = current.allPlayers.find {
                it.summonerName == event.victimName || it.riotId == event.victimName
            } ?: return@any false

            // Any of these three positions counts as a bot-side kill.
            victim.position == "BOTTOM" || victim.position == "CARRY" || victim.position == "UTILITY"
        } == true

        if (!recentBotKill) return null

        setCooldown(RULE_TP_BOT, gameTime)
        return RoleAdvice(RULE_TP_BOT, strings.get("top_tp_bot"), AdviceType.INFO, 80)
    }
}

/*
 * Turns a live game snapshot into bot and mid lane advice by running five independent rules in a
 * fixed order and collecting each one that returns a RoleAdvice. Each rule checks game phase, time
 * windows and its own cooldown before firing. Cooldowns live in an instance map keyed by rule id,
 * the role quest uses a fire-once set, and the cross-map rule remembers the event ids it has
 * already used. This state persists across evaluate calls, so reset clears it between games.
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
import com.solsario.shared.datamodels.riot.getIdentity
import com.solsario.shared.datamodels.riot.matchesActivePlayer

/**
 * Bot / Mid role heuristics.
 *
 * Uses ObjectiveTimings for the Dragon timer.
 */
class BotMidHeuristics(
    private val strings: StringsProvider
) {
    /**
     * Each rule id is used three ways: as the key for its localized text, as the key into
     * cooldowns or firedOnce, and as the id on the emitted RoleAdvice.
     */
    companion object {
        private const val RULE_POSITIONING = "bot_positioning"
        private const val RULE_DRAGON_PRIO = "bot_dragon_prio"
        private const val RULE_WAVE_CRASH = "bot_wave_crash"       // safety net
        private const val RULE_ROLE_QUEST = "bot_role_quest"       // safety net
        private const val RULE_CROSSMAP_MID = "bot_crossmap_mid"   // LIVE event

        private const val POSITIONING_COOLDOWN = 60.0 // seconds
        /**
         * This limit only applies while the EARLY phase is active; outside EARLY, positioning can
         * fire at any game time.
         */
        private const val POSITIONING_MIN = 600.0     // 10 minutes

        // Positioning: divers who punish tower diving
        private val DIVER_CHAMPIONS = setOf(
            "Camille", "Diana", "Ekko", "Fizz", "Irelia", "JarvanIV",
            "Katarina", "Kayn", "Khazix", "LeeSin", "MasterYi", "Nocturne",
            "Qiyana", "Rengar", "Shaco", "Talon", "Tristana", "Vi",
            "Viego", "Wukong", "Yasuo", "Yone", "Zed",
            // Additional known divers
            "Akali", "Kled", "Pantheon", "Poppy", "Rammus", "Shen",
            "Urgot", "Volibear", "Warwick", "Zac"
        )

        // Dragon prio: CS difference threshold
        private const val CS_PRIO_THRESHOLD = 10

        // Role quest: time window in seconds (safety net)
        private const val ROLE_QUEST_START = 600.0
        /**
         * Both ends are inclusive, so the role quest can fire at exactly 600 s or 900 s.
         */
        private const val ROLE_QUEST_END = 900.0

        /**
         * Applies to every rule id that cooldownFor does not list, which here means wave crash and
         * cross-map mid.
         */
        private const val MACRO_COOLDOWN = 120.0

        // Cross-map mid: window in seconds after Bot event to trigger
        private const val CROSSMAP_EVENT_WINDOW = 30.0
    }

    // Instance state — reset per game context via reset()
    private var currentTimings: ObjectiveTimings = ObjectiveTimings.forMode(null)
    /**
     * Holds the ids of rules that may fire only once per game; only the role quest uses it.
     */
    private val firedOnce = mutableSetOf<String>()
    /**
     * Maps a rule id to the game time it last fired; a missing key means the rule has never fired.
     */
    private val cooldowns = mutableMapOf<String, Double>()
    /**
     * Event ids already consumed by the cross-map rule, so the same kill cannot trigger it twice.
     */
    private val processedEventIds = mutableSetOf<Int>()

    /**
     * Evaluate a Bot / Mid snapshot and return applicable advice.
     */
    fun evaluate(
        current: LiveClientDataDto,
        gameTime: Double,
        eloTuning: EloTuningConfig?,
        objectiveTimings: ObjectiveTimings,
    ): List<RoleAdvice> {
        // Stored before any rule runs, so cooldownFor reads the alert window from this call's
        // timings.
        currentTimings = objectiveTimings

        val advices = mutableListOf<RoleAdvice>()

        // Rules run in this order, which also fixes the order of the returned list; a rule adds
        // nothing when it returns null.
        evaluatePositioning(current, gameTime)?.let { advices.add(it) }
        evaluateDragonPrio(current, gameTime, objectiveTimings)?.let { advices.add(it) }
        evaluateCrossMapMid(current, gameTime, eloTuning)?.let { advices.add(it) }
        evaluateWaveCrash(gameTime)?.let { advices.add(it) }
        evaluateRoleQuest(gameTime)?.let { advices.add(it) }

        return advices
    }

    /**
     * currentTimings is not cleared here; the next evaluate call replaces it.
     */
    fun reset() {
        firedOnce.clear()
        cooldowns.clear()
        processedEventIds.clear()
    }

    // --- Cooldown Helpers ---

    private fun isOnCooldown(ruleId: String, gameTime: Double): Boolean {
        val lastFired = cooldowns[ruleId] ?: return false
        val cooldownDuration = cooldownFor(ruleId)
        // Example: with a 60 s cooldown and a last fire at 700 s, the rule is blocked at 759 s and
        // free again at 760 s.
        return (gameTime - lastFired) < cooldownDuration
    }

    private fun cooldownFor(ruleId: String): Double = when (ruleId) {
        RULE_POSITIONING -> POSITIONING_COOLDOWN
        // The dragon cooldown follows the mode's alert window rather than a fixed constant.
        RULE_DRAGON_PRIO -> currentTimings.alertWindowSeconds
        else -> MACRO_COOLDOWN
    }

    private fun setCooldown(ruleId: String, gameTime: Double) {
        cooldowns[ruleId] = gameTime
    }

    // ========================================================================
    // RULE 1: Positioning (Diver-Threat) — LIVE
    // ========================================================================

    private fun evaluatePositioning(current: LiveClientDataDto, gameTime: Double): RoleAdvice? {
        // Stay silent during the early phase before the 10 minute mark
        if (GamePhase.isPhaseActive(gameTime, GamePhase.EARLY) && gameTime < POSITIONING_MIN) return null
        if (isOnCooldown(RULE_POSITIONING, gameTime)) return null

        val allPlayers = current.allPlayers
        // If the active player is not found in allPlayers, this rule gives no advice.
        val myPlayer = allPlayers.firstOrNull { it.matchesActivePlayer(current.activePlayer) } ?: return null
        val myTeam = myPlayer.team ?: return null

        // An enemy whose isDead is null counts as alive; a null championName never matches the
        // diver set.
        val enemyDiverAlive = allPlayers.any { player ->
            player.team != myTeam &&
                player.isDead != true &&
                player.championName?.let { DIVER_CHAMPIONS.contains(it) } == true
        }
        if (!enemyDiverAlive) return null

        // The cooldown starts only when advice is actually emitted, not on every check.
        setCooldown(RULE_POSITIONING, gameTime)
        return RoleAdvice(RULE_POSITIONING, strings.get(RULE_POSITIONING), AdviceType.DANGER, 85)
    }

    // ========================================================================
    // RULE 2: Dragon Prio bei Lane-Dominanz — LIVE, PRIO 95
    // ========================================================================

    private fun evaluateDragonPrio(
        current: LiveClientDataDto,
        gameTime: Double,
        objectiveTimings: ObjectiveTimings,
    ): RoleAdvice? {
        if (isOnCooldown(RULE_DRAGON_PRIO, gameTime)) return null

        val myPlayer = current.allPlayers.firstOrNull {
            it.matchesActivePlayer(current.activePlayer)
        } ?: return null
        val myTeam = myPlayer.team ?: return null
        // Missing scores are treated as 0 CS.
        val myCs = myPlayer.scores?.creepScore ?: 0

        // Bot = bottom lane, enemy bot laner
        val enemyCs = current.enemyLanerCreepScore(myTeam, laneFilter = { pos ->
            pos == "BOTTOM" || pos == "ADC" || pos == "CARRY"
        })

        // Example: 52 CS against 40 gives 12, which passes; 49 against 40 gives 9, which returns
        // null.
        val csDiff = myCs - enemyCs
        if (csDiff < CS_PRIO_THRESHOLD) return null

        // The cooldown is set only after a dragon window matches, so outside that window the rule
        // re-checks on every call.
        val objectiveText = getUpcomingObjective(gameTime, current, objectiveTimings) ?: return null

        setCooldown(RULE_DRAGON_PRIO, gameTime)
        return RoleAdvice(RULE_DRAGON_PRIO, objectiveText, AdviceType.DANGER, 95)
    }

    private fun getUpcomingObjective(gameTime: Double, current: LiveClientDataDto, objectiveTimings: ObjectiveTimings): String? {
        // Only the first dragon spawn is considered
        val dragonTime = objectiveTimings.dragonFirstSpawn
        // The window runs from 60 s before to 30 s after the first spawn, inclusive. With a spawn
        // at 300 s, advice is possible from 240 s to 330 s.
        if (gameTime >= dragonTime - 60 && gameTime <= dragonTime + 30) {
            return strings.get("bot_objective_dragon")
        }
        return null
    }

    // ========================================================================
    // RULE 3: Cross-Map Mid Rule — LIVE
    // ========================================================================

    /**
     * Cross-Map Mid Rule: Bot-Lane-Events triggern Mid-Command.
     * Wenn der gegnerische Bot an einem ChampionKill im eventsFeed beteiligt ist,
     * wird ein Hinweis fuer Mid ausgegeben.
     */
    private fun evaluateCrossMapMid(
        current: LiveClientDataDto,
        gameTime: Double,
        eloTuning: EloTuningConfig?,
    ): RoleAdvice? {
        // Nur Phase-gebunden
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.MID)) return null

        // Nur bei relevanten Ranks
        if (eloTuning != null && !eloTuning.enableAdvancedRules) return null

        if (isOnCooldown(RULE_CROSSMAP_MID, gameTime)) return null

        val myPlayer = current.allPlayers.firstOrNull {
            it.matchesActivePlayer(current.activePlayer)
        } ?: return null
        val myTeam = myPlayer.team ?: return null

        // If several enemies carry a bot position label, the first in allPlayers order is used.
        val enemyBotLaner = current.allPlayers.firstOrNull { player ->
            player.team != myTeam && player.position in setOf("BOTTOM", "ADC", "CARRY")
        } ?: return null
        // This identity is compared with the event's killerName and assisters.
        val enemyBotName = enemyBotLaner.getIdentity() ?: return null

        // Picks the earliest matching event in feed order and skips events with no id or time. An
        // event qualifies while it is under 30 s old, so a kill at 1200 s counts until just before
        // 1230 s.
        val relevantEvent = current.events?.events?.firstOrNull { event ->
            val eventId = event.eventID ?: return@firstOrNull false
            if (eventId in processedEventIds) return@firstOrNull false
            val eventTime = event.eventTime ?: return@firstOrNull false
            (gameTime - eventTime) < CROSSMAP_EVENT_WINDOW &&
                event.eventName == "ChampionKill" &&
                (event.killerName == enemyBotName || event.assisters?.contains(enemyBotName) == true)
        }

        return if (relevantEvent != null) {
            // The event id is marked before returning, so later calls skip this kill even after
            // the cooldown ends.
            relevantEvent.eventID?.let { processedEventIds.add(it) }
            setCooldown(RULE_CROSSMAP_MID, gameTime)

            RoleAdvice(RULE_CROSSMAP_MID, strings.get(RULE_CROSSMAP_MID), AdviceType.INFO, 78)
        } else {
            null
        }
    }

    // ========================================================================
    // RULE 4: Wave Crash (Mid) — SAFETY NET
    // ========================================================================

    private fun evaluateWaveCrash(gameTime: Double): RoleAdvice? {
        // Nur MID-Phase
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.MID)) return null
        // No game-state check applies here, so during the MID phase this advice repeats every
        // MACRO_COOLDOWN seconds.
        if (isOnCooldown(RULE_WAVE_CRASH, gameTime)) return null

        setCooldown(RULE_WAVE_CRASH, gameTime)
        return RoleAdvice(RULE_WAVE_CRASH, strings.get(RULE_WAVE_CRASH), AdviceType.INFO, 75)
    }

    // ========================================================================
    // RULE 5: Role Quest (Support) — SAFETY NET
    // ========================================================================

    private fun evaluateRoleQuest(gameTime: Double): RoleAdvice? {
        // Nur MID-Phase
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.MID)) return null
        // Example: at 650 s the quest can fire; at 901 s it cannot, even if it never fired before.
        if (gameTime < ROLE_QUEST_START || gameTime > ROLE_QUEST_END) return null
        if (firedOnce.contains(RULE_ROLE_QUEST)) return null

        // Once recorded, the quest stays silent until reset clears firedOnce.
        firedOnce.add(RULE_ROLE_QUEST)
        return RoleAdvice(RULE_ROLE_QUEST, strings.get(RULE_ROLE_QUEST), AdviceType.POWER_SPIKE, 70)
    }

}

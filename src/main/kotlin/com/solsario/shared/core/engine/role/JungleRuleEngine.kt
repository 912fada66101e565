/*
 * Produces jungle-role advice from each live-game snapshot. evaluate runs the early heuristics
 * only during the EARLY phase and the mid and late heuristics on every call. It then runs the
 * shared objective, level-6, gold-back, build-reminder and global-objective checks plus three
 * local checks (cross-map kills, own idleness, enemy-jungler pathing) and returns every advice
 * produced. Rule cooldowns are inherited per-key timestamps compared against game seconds. The
 * enemy-jungler CS baseline and the processed event IDs are shared with JungleMidHeuristics. reset
 * clears all of this state.
 */
package com.solsario.shared.core.engine.role

import com.solsario.shared.core.config.Language
import com.solsario.shared.core.engine.BuildPlanStore
import com.solsario.shared.core.engine.role.jungle.JungleEarlyHeuristics
import com.solsario.shared.core.engine.role.jungle.JungleLateHeuristics
import com.solsario.shared.core.engine.role.jungle.JungleMidHeuristics
import com.solsario.shared.core.i18n.StringsProvider
import com.solsario.shared.core.usecase.RecentTopicsTracker
import com.solsario.shared.datamodels.riot.AdviceType
import com.solsario.shared.datamodels.riot.LiveClientDataDto
import com.solsario.shared.datamodels.riot.PatchBulletinDto
import com.solsario.shared.datamodels.riot.PlayerDto
import com.solsario.shared.datamodels.riot.getIdentity
import com.solsario.shared.datamodels.riot.matchesActivePlayer

/**
 * RoleRuleEngine — JNG (Jungle)
 *
 * Heuristics split into JungleEarlyHeuristics, JungleMidHeuristics, JungleLateHeuristics.
 */
class JungleRuleEngine(
    strings: StringsProvider,
    buildPlanStore: BuildPlanStore,
    recentTopicsTracker: RecentTopicsTracker = RecentTopicsTracker(),
) : BaseRoleRuleEngine(
    strings = strings,
    rulePrefix = "jg",
    goldBackThreshold = 1600.0,
    buildPlanStore = buildPlanStore,
    recentTopicsTracker = recentTopicsTracker,
) {

    override val role = "JG"

    private val jungleEarlyHeuristics = JungleEarlyHeuristics(strings)
    /**
     * Assigned in init rather than inline so its constructor can receive accessor lambdas over the
     * enemy-jungler CS fields and the same processedEventIds set instance.
     */
    private val jungleMidHeuristics: JungleMidHeuristics
    private val jungleLateHeuristics = JungleLateHeuristics(strings)

    /**
     * Event IDs already turned into advice; the same mutable set is handed to JungleMidHeuristics,
     * so IDs added by either side end up in one set.
     */
    private val processedEventIds = mutableSetOf<Int>()
    companion object {
        private const val RULE_OBJECTIVE_DRAGON = "jg_objective_dragon"
        private const val RULE_OBJECTIVE_HERALD = "jg_objective_herald"
        private const val RULE_OBJECTIVE_BARON = "jg_objective_baron"
        private const val RULE_OBJECTIVE_VOIDGRUBS = "jg_voidgrubs"
        private const val RULE_CROSSMAP = "jg_crossmap"
        private const val RULE_IDLE = "jg_idle"
        private const val RULE_LEVEL6 = "jg_level6"
        private const val RULE_GOLD_BACK = "jg_gold_back"
        private const val RULE_BUILD_REMINDER = "jg_build_reminder"
        private const val RULE_PATHING_CS = "jg_pathing_cs"

        // All cooldowns and thresholds below are in seconds of game time.
        private const val OBJECTIVE_COOLDOWN = 60.0
        private const val CROSSMAP_COOLDOWN = 45.0

        private const val IDLE_COOLDOWN = 120.0
        private const val BUILD_REMINDER_COOLDOWN = 120.0
        private const val IDLE_THRESHOLD_SECONDS = 75.0

        // Maximum gold gain between two consecutive snapshots that still counts as idle.
        private const val IDLE_GOLD_DELTA_MIN = 50.0

        // JG pathing cooldowns
        private const val PATHING_STAGNANT_COOLDOWN = 120.0
        private const val PATHING_DIRECTION_COOLDOWN = 90.0

        // Pathing detection thresholds
        private const val PATHING_STAGNANT_SECONDS = 90.0   // 1.5 min without CS = stagnant enemy
        private const val PATHING_CS_JUMP_THRESHOLD = 8     // 8 CS jump = direction change
        private const val PATHING_CS_WINDOW_SECONDS = 20.0 // 20s window for CS jump attribution
        private const val PATHING_CS_MIN_GAME_TIME = 195.0 // 3:15

        private const val MACRO_COOLDOWN = 120.0
    }

    init {
        jungleMidHeuristics = JungleMidHeuristics(
            strings = strings,
            getEnemyJunglerLastCs = { enemyJunglerLastCs },
            setEnemyJunglerLastCs = { enemyJunglerLastCs = it },
            getEnemyJunglerLastCsTime = { enemyJunglerLastCsTime },
            setEnemyJunglerLastCsTime = { enemyJunglerLastCsTime = it },
            processedEventIds = processedEventIds,
            inferJunglerSide = InferJunglerSideReference(this),
        )
    }

    private var previousCreepScore: Int? = null
    private var lastCsChangeTime = 0.0

    // JG pathing state
    private var enemyJunglerLastCs: Int? = null
    private var enemyJunglerLastCsTime: Double = 0.0

    /**
     * Maps a rule ID to its base cooldown; IDs not listed, such as jg_voidgrubs, fall back to
     * MACRO_COOLDOWN (120 s).
     */
    override fun cooldownFor(ruleId: String) = when (ruleId) {
        RULE_LEVEL6 -> MACRO_COOLDOWN
        RULE_IDLE -> IDLE_COOLDOWN
        RULE_OBJECTIVE_BARON -> OBJECTIVE_COOLDOWN
        RULE_BUILD_REMINDER -> BUILD_REMINDER_COOLDOWN
        RULE_OBJECTIVE_DRAGON -> OBJECTIVE_COOLDOWN
        RULE_OBJECTIVE_HERALD -> OBJECTIVE_COOLDOWN
        RULE_GOLD_BACK -> MACRO_COOLDOWN
        RULE_PATHING_CS -> PATHING_STAGNANT_COOLDOWN
        RULE_CROSSMAP -> CROSSMAP_COOLDOWN
        else -> MACRO_COOLDOWN
    }

    override fun evaluate(
        current: LiveClientDataDto,
        previous: LiveClientDataDto?,
        bulletin: PatchBulletinDto,
        language: Language,
    ): List<RoleAdvice> {
        // Without game time or an active player nothing runs, so no tracking state is touched on
        // that call.
        val gameTime = current.gameData?.gameTime ?: return emptyList()
        val activePlayer = current.activePlayer ?: return emptyList()
        val advices = mutableListOf<RoleAdvice>()

        if (GamePhase.isPhaseActive(gameTime, GamePhase.EARLY)) {
            advices += jungleEarlyHeuristics.evaluate(current, gameTime, eloTuning, objectiveTimings)
        }

        // Mid heuristics run before evaluateJgPathing in the same call, so any change they make to
        // the shared enemy-jungler CS fields is already visible there.
        advices += jungleMidHeuristics.evaluate(current, gameTime, eloTuning, objectiveTimings)
        advices += jungleLateHeuristics.evaluate(current, gameTime, eloTuning, objectiveTimings)

        advices += evaluateObjective(
            gameTime, current,
            dragonRuleId = RULE_OBJECTIVE_DRAGON,
            heraldRuleId = RULE_OBJECTIVE_HERALD,
            baronRuleId = RULE_OBJECTIVE_BARON,
            voidgrubRuleId = RULE_OBJECTIVE_VOIDGRUBS,
        )
        // Each of these checks yields at most one advice; null adds nothing.
        evaluateCrossMap(current, gameTime)?.let { advices.add(it) }
        evaluateIdle(current, previous, gameTime)?.let { advices.add(it) }
        evaluateJgPathing(current, gameTime)?.let { advices.add(it) }
        evaluateLevel6(activePlayer.level, gameTime, RULE_LEVEL6)?.let { advices.add(it) }
        evaluateGoldBack(current, gameTime, RULE_GOLD_BACK)?.let { advices.add(it) }
        evaluateBuildReminder(current, gameTime, RULE_BUILD_REMINDER)?.let { advices.add(it) }
        advices.addAll(evaluateGlobalObjectives(gameTime, current))
        return advices
    }

    /**
     * Local tracking must be cleared as well as the common state, or a new game would compare CS
     * and event IDs against the previous one.
     */
    override fun reset() {
        doResetCommon()
        jungleEarlyHeuristics.reset()
        jungleMidHeuristics.reset()
        jungleLateHeuristics.reset()
        processedEventIds.clear()
        previousCreepScore = null
        lastCsChangeTime = 0.0
        enemyJunglerLastCs = null
        enemyJunglerLastCsTime = 0.0
    }

    // Enemy jungler: opposing team, JUNGLE position or carrying Smite
    private fun findEnemyJungler(data: LiveClientDataDto): PlayerDto? {
        // Own team comes from the active player's entry in allPlayers; if that entry or its team
        // is missing, no enemy jungler is reported.
        val myDetails = data.allPlayers.firstOrNull { matchesActivePlayer(it, data.activePlayer) } ?: return null
        val myTeam = myDetails.team ?: return null
        // Picks the first opponent in allPlayers order that has position JUNGLE or Smite in either
        // spell slot; a missing spell name is looked up as an empty name.
        return data.allPlayers.firstOrNull { player ->
            player.team != myTeam && (
                player.position == "JUNGLE" ||
                    SummonerSpell.fromDisplayName(
                        player.summonerSpells?.summonerSpellOne?.displayName ?: ""
                    ) == SummonerSpell.SMITE ||
                    SummonerSpell.fromDisplayName(
                        player.summonerSpells?.summonerSpellTwo?.displayName ?: ""
                    ) == SummonerSpell.SMITE
                )
        }
    }

    // Cross-map: enemy jungler took part in a recent champion kill
    private fun evaluateCrossMap(data: LiveClientDataDto, gameTime: Double): RoleAdvice? {
        // Only an explicit false disables the rule; with no elo tuning it stays enabled.
        if (eloTuning?.enableAdvancedRules == false) return null
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.MID, GamePhase.LATE)) return null
        // The base 45 s is scaled by applyEloCooldown before being compared with the time since
        // this rule last fired.
        val effectiveCooldown = applyEloCooldown(CROSSMAP_COOLDOWN)
        val lastFired = cooldowns[RULE_CROSSMAP]
        if (lastFired != null && gameTime - lastFired < effectiveCooldown) return null

        val enemyJg = findEnemyJungler(data) ?: return null
        val jungleName = getIdentity(enemyJg) ?: return null

        // Takes the first unprocessed ChampionKill under 30 s old where the enemy jungler is
        // killer or assister; events without ID or time are skipped. Example: gameTime 900,
        // eventTime 875 gives 25 < 30, so it counts as recent.
        val crossMapEvent = (data.events?.events ?: emptyList()).firstOrNull { event ->
            val eventId = event.eventID ?: return@firstOrNull false
            if (eventId in processedEventIds) return@firstOrNull false
            val eventTime = event.eventTime ?: return@firstOrNull false
            val isRecent = gameTime - eventTime < 30

            val isEnemyKill = event.eventName == "ChampionKill" &&
                    (event.killerName == jungleName || event.assisters?.contains(jungleName) == true)

            isRecent && isEnemyKill
        } ?: return null

        // Recording the ID stops the same kill from triggering this rule again in a later call.
        crossMapEvent.eventID?.let { processedEventIds.add(it) }
        setCooldown(RULE_CROSSMAP, gameTime)

        return RoleAdvice(
            ruleId = RULE_CROSSMAP,
            text = strings.get(RULE_CROSSMAP),
            type = AdviceType.INFO,
            priority = 85
        )
    }

    // Idle detection: own CS unchanged past the threshold and gold barely moving
    private fun evaluateIdle(
        current: LiveClientDataDto,
        previous: LiveClientDataDto?,
        gameTime: Double,
    ): RoleAdvice? {
        // No idle tracking before 3:00; previousCreepScore is not updated until then.
        if (gameTime < 180) return null
        // While on cooldown the CS tracking below is skipped, so the next call compares against
        // the last CS stored before the cooldown.
        if (isOnCooldown(RULE_IDLE, gameTime)) return null

        val myPlayer = current.allPlayers.firstOrNull { matchesActivePlayer(it, current.activePlayer) }
            ?: return null

        val currentCs = myPlayer.scores?.creepScore ?: return null
        // The first reading, or any change in CS, restarts the idle timer.
        if (previousCreepScore == null || currentCs != previousCreepScore) {
            lastCsChangeTime = gameTime
        }
        previousCreepScore = currentCs

        // Example: CS last changed at 600 s, now 680 s, threshold 75 gives 80 ≥ 75, so the gold
        // check runs.
        val timeSinceLastCs = gameTime - lastCsChangeTime
        val threshold = eloTuning?.idleThresholdSeconds ?: IDLE_THRESHOLD_SECONDS
        if (timeSinceLastCs < threshold) return null

        // Gold is compared with the previous snapshot; with no previous snapshot prevGold is 0, so
        // any current gold above 50 suppresses the advice. Example: 400 to 430 gives a delta of 30
        // ≤ 50, so the advice fires.
        val currentGold = current.activePlayer?.currentGold ?: 0.0
        val prevGold = previous?.activePlayer?.currentGold ?: 0.0
        val goldDelta = currentGold - prevGold
        if (goldDelta > IDLE_GOLD_DELTA_MIN) return null

        setCooldown(RULE_IDLE, gameTime)
        return RoleAdvice(
            ruleId = RULE_IDLE,
            text = strings.get(RULE_IDLE),
            type = AdviceType.DANGER,
            priority = 70
        )
    }

    // Enemy jungler pathing: a CS jump hints at the side they are on,
    // CS that stays unchanged hints they are elsewhere on the map
    private fun evaluateJgPathing(data: LiveClientDataDto, gameTime: Double): RoleAdvice? {
        // Runs only in early or mid phase, from 3:15 on, and only when advanced rules are not
        // explicitly disabled.
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.EARLY, GamePhase.MID)) return null
        if (eloTuning?.enableAdvancedRules == false) return null
        if (gameTime < PATHING_CS_MIN_GAME_TIME) return null

        val enemyJg = findEnemyJungler(data) ?: return null
        val enemyCs = enemyJg.scores?.creepScore ?: return null
        val lastCs = enemyJunglerLastCs

        // Detect CS jump (direction change)
        if (lastCs != null && enemyCs != lastCs) {
            // Example: baseline 40 CS at 300 s, now 49 at 312 s gives a delta of 9 ≥ 8 within 12 ≤
            // 20 s, so a direction advice fires if its cooldown allows.
            val csDelta = enemyCs - lastCs
            val timeDelta = gameTime - enemyJunglerLastCsTime

            // A CS drop or a slow gain does not qualify, but the baseline is still moved at the
            // end of this branch.
            if (csDelta >= PATHING_CS_JUMP_THRESHOLD && timeDelta <= PATHING_CS_WINDOW_SECONDS) {
                val effectiveDirCooldown = applyEloCooldown(PATHING_DIRECTION_COOLDOWN)
                // The direction and stagnant cases use separate suffixed cooldown keys, so one
                // firing does not block the other.
                val dirCooldownKey = "${RULE_PATHING_CS}_direction"
                val lastFired = cooldowns[dirCooldownKey]
                if (lastFired == null || gameTime - lastFired >= effectiveDirCooldown) {
                    val side = inferJunglerSide(data, enemyJg)
                    setCooldown(dirCooldownKey, gameTime)
                    // The baseline moves on every CS change, fired or not, which also restarts the
                    // stagnation timer.
                    enemyJunglerLastCs = enemyCs
                    enemyJunglerLastCsTime = gameTime
                    return RoleAdvice(
                        ruleId = dirCooldownKey,
                        text = strings.get("jg_pathing_direction", side),
                        type = AdviceType.INFO,
                        priority = 75
                    )
                }
            }
            enemyJunglerLastCs = enemyCs
            enemyJunglerLastCsTime = gameTime
            return null
        }

        // Detect stagnation (no CS change for extended time)
        if (enemyJunglerLastCs == null) {
            enemyJunglerLastCs = enemyCs
            enemyJunglerLastCsTime = gameTime
            return null
        }

        // Example: baseline stored at 400 s, now 495 s gives 95 ≥ 90, so stagnation is reported
        // unless on cooldown.
        val timeSinceLastCs = gameTime - enemyJunglerLastCsTime
        if (timeSinceLastCs < PATHING_STAGNANT_SECONDS) return null

        val effectiveStagnantCooldown = applyEloCooldown(PATHING_STAGNANT_COOLDOWN)
        val stagnantCooldownKey = "${RULE_PATHING_CS}_stagnant"
        val lastFired = cooldowns[stagnantCooldownKey]
        if (lastFired != null && gameTime - lastFired < effectiveStagnantCooldown) return null

        // The baseline is not moved when this fires, so it can fire again after the cooldown while
        // the enemy's CS stays the same.
        setCooldown(stagnantCooldownKey, gameTime)
        return RoleAdvice(
            ruleId = stagnantCooldownKey,
            text = strings.get(stagnantCooldownKey),
            type = AdviceType.DANGER,
            priority = 80
        )
    }

    // Guesses the enemy jungler's side from the lanes of victims in kills they recently took part in
    internal fun inferJunglerSide(data: LiveClientDataDto, enemyJungler: PlayerDto): String {
        val events = data.events?.events ?: emptyList()
        // Matches the jungler by summonerName, not by getIdentity as the cross-map check does. An
        // event with no time counts as time 0.0, so it only passes the 45 s window in the first 45
        // s of the game.
        val recentEvents = events.filter { event ->
            val eventTime = event.eventTime ?: 0.0
            val gameTime = data.gameData?.gameTime ?: 0.0
            gameTime - eventTime < 45 &&
                (event.killerName == enemyJungler.summonerName ||
                    event.assisters?.contains(enemyJungler.summonerName) == true)
        }
        val topLaneChampions = setOf("TOP", "TOP_LANE")
        val botLaneChampions = setOf("BOTTOM", "ADC", "CARRY", "UTILITY")
        var topCount = 0
        var botCount = 0
        for (event in recentEvents) {
            val victimName = event.victimName ?: continue
            // The victim is matched by summonerName or riotId; positions in neither set, or an
            // unmatched victim, count for neither side.
            val victim = data.allPlayers.firstOrNull { it.summonerName == victimName || it.riotId == victimName }
            val position = victim?.position
            if (position in topLaneChampions) {
                topCount++
            } else if (position in botLaneChampions) {
                botCount++
            }
        }
        // Ties, including no recent events, give "topside". Example: one top victim and one bottom
        // victim gives topside.
        return if (topCount >= botCount) "topside" else "botside"
    }
}

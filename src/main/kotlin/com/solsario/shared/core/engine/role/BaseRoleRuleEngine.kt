package com.solsario.shared.core.engine.role

import co.touchlab.kermit.Logger
import com.solsario.shared.core.engine.BuildPlanStore
import com.solsario.shared.core.i18n.StringsProvider
import com.solsario.shared.core.usecase.RecentTopicsTracker
import com.solsario.shared.datamodels.riot.AdviceType
import com.solsario.shared.datamodels.riot.EventDto
import com.solsario.shared.datamodels.riot.LiveClientDataDto
import com.solsario.shared.datamodels.riot.matchesActivePlayer

/**
 * Shared base for role-specific rule engines.
 *
 * Provides all global rule evaluators (dragon, herald, baron, elder, vision,
 * level 6, gold back, ace ally, inhibitor, nexus turret) and their state
 * (cooldowns, fired-once set). Role-specific engines extend this class.
 *
 * @param strings         i18n string provider
 * @param rulePrefix      locale key prefix of the role
 * @param buildPlanStore  injected store for build order state and item name resolution
 */
abstract class BaseRoleRuleEngine(
    protected val strings: StringsProvider,
    protected val rulePrefix: String,
    protected val goldBackThreshold: Double = 1500.0,
    protected val buildPlanStore: BuildPlanStore,
    protected val recentTopicsTracker: RecentTopicsTracker = RecentTopicsTracker(),
) : RoleRuleEngine {

    /**
     * The tag is the concrete subclass name. The fallback covers classes with no simple name.
     */
    protected val log = Logger.withTag(this::class.simpleName ?: "BaseEngine")

    /** When false, the build-order advisor is disabled for this role. */
    protected open val buildReminderEnabled: Boolean = true

    /** Set of rule IDs that should only fire once per game session. */
    protected val firedOnce = mutableSetOf<String>()

    /** Per-rule cooldown tracking: ruleId → gameTime when last fired. */
    protected val cooldowns = mutableMapOf<String, Double>()

    // ── Objective timing state ───────────────────────────────────────────────

    /** Objective timing values for the current game mode. Defaults to Summoner's Rift values. */
    override var objectiveTimings = ObjectiveTimings.forMode(null)
    /** User's ELO level for cooldown tuning. Null = default (Emerald behavior). */
    override var eloLevel: EloLevel? = null

    /**
     * Written only through setEloTuning, so eloLevel always matches the tuning config set there.
     */
    private var _eloTuning: EloTuningConfig? = null

    /** Role-specific ELO tuning config. Set via [setEloTuning]. */
    protected val eloTuning: EloTuningConfig?
        get() = _eloTuning

    // ── Build order (delegated to BuildPlanStore) ────────────────────────────

    /**
     * Update the master build plan from the current Data Dragon patch.
     * Delegates to the injected [BuildPlanStore].
     */
    override fun updateBuildOrder(names: List<String>, ids: List<Int>) {
        buildPlanStore.updateBuildOrder(names, ids)
        if (names.isNotEmpty()) {
            log.d { "Master Build Plan updated: $names (IDs: $ids)" }
        }
    }

    /**
     * Clear shared cooldowns, fired-once rules, build state and Baron buff tracking.
     */
    protected fun doResetCommon() {
        // ELO tuning, eloLevel and objectiveTimings are not cleared here. They carry over into the
        // next game.
        firedOnce.clear()
        cooldowns.clear()
        buildPlanStore.reset()
        baronBuffActiveAlerted = false
        lastBaronKillTime = 0.0
    }

    /**
     * Returns the cooldown duration for the given rule in game-time seconds, or null if it has none.
     * Subclasses implement this to return their role-specific cooldown values.
     */
    protected abstract fun cooldownFor(ruleId: String): Double?

    // ── ELO tuning ─────────────────────────────────────────────────────────────

    /**
     * Set ELO tuning values and the matching ELO level.
     */
    override fun setEloTuning(config: EloTuningConfig) {
        _eloTuning = config
        eloLevel = config.elo
    }

    /**
     * Apply ELO cooldown multiplier to a base cooldown value.
     * Returns base unchanged if no tuning config is set.
     */
    protected fun applyEloCooldown(baseCooldown: Double): Double {
        return baseCooldown * (eloTuning?.cooldownMultiplier ?: 1.0)
    }

    protected fun setCooldown(ruleId: String, gameTime: Double) {
        cooldowns[ruleId] = gameTime
    }

    protected fun isOnCooldown(ruleId: String, gameTime: Double): Boolean {
        // A rule that has never fired, or has no cooldown from cooldownFor, is never on cooldown.
        // The duration here is unscaled; the ELO multiplier is not applied.
        val lastFired = cooldowns[ruleId] ?: return false
        val duration = cooldownFor(ruleId) ?: return false
        return (gameTime - lastFired) < duration
    }

    // ── Build order reminder ──────────────────────────────────────────────────

    /**
     * Evaluate the build order reminder internally.
     * Checks if the active player is dead OR has at least 1200 gold.
     * If the next item in the masterBuildOrderIds is not in the active player's items,
     * suggests the next missing item.
     */
    protected fun evaluateBuildReminder(
        current: LiveClientDataDto,
        gameTime: Double,
        buildReminderRuleId: String,
    ): RoleAdvice? {
        if (!buildReminderEnabled) return null

        // Empty build list → trigger dormant
        if (buildPlanStore.masterBuildOrderIds.isEmpty()) return null

        // A rule with no cooldown turns the build reminder off entirely. Otherwise the cooldown is
        // ELO-scaled, unlike the one in isOnCooldown.
        val cooldownDuration = cooldownFor(buildReminderRuleId) ?: return null
        val cooldownSeconds = applyEloCooldown(cooldownDuration)

        // Check cooldown
        val lastFired = cooldowns[buildReminderRuleId]
        if (lastFired != null && gameTime - lastFired < cooldownSeconds) return null

        val activePlayer = current.activePlayer ?: return null
        // No reminder if the active player cannot be found in allPlayers.
        val myDetails = current.allPlayers.firstOrNull { it.matchesActivePlayer(activePlayer) } ?: return null

        val currentItemIds = myDetails.items.mapNotNull { it.itemID }.toSet()

        // Nothing to suggest once every item from the master list is built
        if (buildPlanStore.masterBuildOrderIds.isNotEmpty() && buildPlanStore.masterBuildOrderIds.all { it in currentItemIds }) {
            return null
        }

        // Check if player is dead or has enough gold
        val isDead = myDetails.isDead == true
        val currentGold = activePlayer.currentGold ?: 0.0
        val hasMuchGold = currentGold >= 1200.0

        // The reminder is considered only while dead or holding at least 1200 gold.
        if (!isDead && !hasMuchGold) return null
        
        val master = buildPlanStore.masterBuildOrderIds
        val lastIdx = buildPlanStore.lastSuggestedItemIndex
        
        // Keep the last suggestion while it is still missing; otherwise
        // find the first missing item from the start of the master list.
        val nextItemIndex = if (lastIdx >= 0 && lastIdx < master.size && master[lastIdx] !in currentItemIds) {
            lastIdx
        } else {
            master.indexOfFirst { it !in currentItemIds }
        }

        if (nextItemIndex != -1) {
            // Stay quiet while alive if the suggestion hasn't changed.
            if (nextItemIndex == buildPlanStore.lastSuggestedItemIndex && !isDead) {
                 return null
            }

            // Stored before returning, so the next alive tick sees an unchanged index and stays
            // quiet.
            buildPlanStore.lastSuggestedItemIndex = nextItemIndex
            setCooldown(buildReminderRuleId, gameTime)

            val reasonKey = if (isDead) "${rulePrefix}_build_dead" else "${rulePrefix}_build_gold"
            // The reason text receives the current gold amount, not the item.
            val reason = strings.get(reasonKey, currentGold)
            val actionKey = strings.get("${rulePrefix}_build_check_card")
            
            return RoleAdvice(
                id = buildReminderRuleId,
                text = "$reason. $actionKey.",
                type = AdviceType.INFO,
                priority = 65
            )
        }

        return null
    }

    // ── Global objective evaluators ─────────────────────────────────────────

    /**
     * Evaluate Dragon, Herald, Baron and Voidgrub spawn alerts.
     * Each alert fires within the alert window before the objective spawns.
     */
    protected fun evaluateObjective(
        gameTime: Double,
        data: LiveClientDataDto,
        dragonRuleId: String,
        heraldRuleId: String,
        baronRuleId: String,
        voidgrubRuleId: String = "",
    ): List<RoleAdvice> {
        val advices = mutableListOf<RoleAdvice>()
        // Missing events read as an empty list. Dragon then falls back to first-spawn timing,
        // while Baron below is skipped.
        val events = data.events?.events ?: emptyList()
        val timings = objectiveTimings

        // Dragon
        if (!isOnCooldown(dragonRuleId, gameTime)) {
            // Uses the latest DragonKill of any type. Kills with no time count as time 0.
            val lastDragonKill = events.filter { it.eventName == "DragonKill" }.maxByOrNull { it.eventTime ?: 0.0 }
            val nextDragonSpawn = if (lastDragonKill != null) {
                (lastDragonKill.eventTime ?: 0.0) + timings.dragonRespawn
            } else {
                timings.dragonFirstSpawn
            }

            // The window is [spawn − alertWindow, spawn). With a spawn at 300 and a 30 s window,
            // it fires from 270 until just before 300. The remaining seconds are truncated.
            val shouldFireDragon = gameTime >= nextDragonSpawn - timings.alertWindowSeconds && gameTime < nextDragonSpawn
            if (shouldFireDragon) {
                val seconds = ((nextDragonSpawn - gameTime).toInt())
                // Without a cooldown from cooldownFor, this can fire on every call inside the
                // window.
                setCooldown(dragonRuleId, gameTime)
                advices.add(RoleAdvice(
                    id = dragonRuleId,
                    text = strings.get(dragonRuleId, seconds),
                    type = AdviceType.DANGER,
                    priority = 95,
                    triggerType = "DRAGON_SPAWN"
                ))
                // Records the topic so other advice can tell it was just spoken.
                recentTopicsTracker.recordSpoken("dragon", gameTime)
            }
        }

        // Herald — only when the game mode has one
        if (timings.hasHerald && !isOnCooldown(heraldRuleId, gameTime)) {
            // Any HeraldKill ends Herald alerts for the game. Herald has a single fixed spawn
            // time.
            val lastHeraldKill = events.find { it.eventName == "HeraldKill" }
            val heraldAlive = lastHeraldKill == null
            val nearHeraldWindow = gameTime >= timings.heraldSpawn - timings.alertWindowSeconds

            // No Herald alert once Baron has spawned.
            val shouldFireHerald = heraldAlive
                && gameTime < timings.baronFirstSpawn
                && nearHeraldWindow
                && gameTime < timings.heraldSpawn

            if (shouldFireHerald) {
                val seconds = ((timings.heraldSpawn - gameTime).toInt())
                setCooldown(heraldRuleId, gameTime)
                advices.add(RoleAdvice(
                    id = heraldRuleId,
                    text = strings.get(heraldRuleId, seconds),
                    type = AdviceType.DANGER,
                    priority = 95,
                    triggerType = "HERALD_SPAWN"
                ))
                recentTopicsTracker.recordSpoken("herald", gameTime)
            }
        }

        // Baron — only evaluated when events data is present
        if (!isOnCooldown(baronRuleId, gameTime)) {
            // Unlike Dragon, Baron is evaluated only when the events list itself is present.
            val baronEvents = data.events?.events
            if (baronEvents != null) {
                val lastBaronKill = baronEvents.filter { it.eventName == "BaronKill" }.maxByOrNull { it.eventTime ?: 0.0 }
                val nextBaronSpawn = if (lastBaronKill != null) (lastBaronKill.eventTime ?: 0.0) + timings.baronRespawn else timings.baronFirstSpawn

                val shouldFireBaron = gameTime >= nextBaronSpawn - timings.alertWindowSeconds && gameTime < nextBaronSpawn
                if (shouldFireBaron) {
                    val seconds = ((nextBaronSpawn - gameTime).toInt())
                    setCooldown(baronRuleId, gameTime)
                    advices.add(RoleAdvice(
                        id = baronRuleId,
                        text = strings.get(baronRuleId, seconds),
                        type = AdviceType.DANGER,
                        priority = 95,
                        triggerType = "BARON_SPAWN"
                    ))
                    recentTopicsTracker.recordSpoken("baron", gameTime)
                }
            }
        }

        // Voidgrubs pre-spawn warning, only before any Voidgrub has been killed.
        // Only emitted for roles that pass a non-empty voidgrubRuleId.
        if (voidgrubRuleId.isNotEmpty() && timings.hasVoidgrubs && !isOnCooldown(voidgrubRuleId, gameTime)) {
            // Any Voidgrub kill stops the warning for good. Only the first spawn is warned.
            val anyVoidgrubKill = events.any { it.isVoidgrubKill() }
            val shouldFireVoidgrubs = !anyVoidgrubKill
                && gameTime >= timings.voidgrubFirstSpawn - timings.alertWindowSeconds
                && gameTime < timings.voidgrubFirstSpawn
            if (shouldFireVoidgrubs) {
                val seconds = ((timings.voidgrubFirstSpawn - gameTime).toInt())
                setCooldown(voidgrubRuleId, gameTime)
                advices.add(RoleAdvice(
                    id = voidgrubRuleId,
                    text = strings.get(voidgrubRuleId, seconds),
                    type = AdviceType.DANGER,
                    priority = 95,
                    triggerType = "VOIDGRUB_SPAWN"
                ))
                recentTopicsTracker.recordSpoken("voidgrubs", gameTime)
            }
        }

        return advices
    }

    /**
     * Get the next upcoming objective alert text, if within the alert window.
     */
    protected fun getUpcomingObjective(gameTime: Double, data: LiveClientDataDto): String? {
        // Read-only. It sets no cooldown and records nothing. The first match wins, checked in the
        // order Dragon, Herald, Baron.
        val timings = objectiveTimings
        val events = data.events?.events ?: emptyList()

        // Dragon
        val lastDragonKill = events.filter { it.eventName == "DragonKill" }.maxByOrNull { it.eventTime ?: 0.0 }
        val nextDragonSpawn = if (lastDragonKill != null) {
            (lastDragonKill.eventTime ?: 0.0) + timings.dragonRespawn
        } else {
            timings.dragonFirstSpawn
        }
        val shouldFireDragon = gameTime >= nextDragonSpawn - timings.alertWindowSeconds && gameTime < nextDragonSpawn
        if (shouldFireDragon) {
            val seconds = ((nextDragonSpawn - gameTime).toInt())
            return strings.get("${rulePrefix}_objective_dragon", seconds)
        }

        // Herald (only when the mode has one)
        if (timings.hasHerald) {
            val lastHeraldKill = events.find { it.eventName == "HeraldKill" }
            val heraldAlive = lastHeraldKill == null
            val nearHeraldWindow = gameTime >= timings.heraldSpawn - timings.alertWindowSeconds
            if (heraldAlive && nearHeraldWindow && gameTime < timings.baronFirstSpawn && gameTime < timings.heraldSpawn) {
                val seconds = ((timings.heraldSpawn - gameTime).toInt())
                return strings.get("${rulePrefix}_objective_herald", seconds)
            }
        }

        // Baron — only evaluated when events data is present
        val baronEvents = data.events?.events
        if (baronEvents != null) {
            val lastBaronKill = baronEvents.filter { it.eventName == "BaronKill" }.maxByOrNull { it.eventTime ?: 0.0 }
            val nextBaronSpawn = if (lastBaronKill != null) (lastBaronKill.eventTime ?: 0.0) + timings.baronRespawn else timings.baronFirstSpawn
            val shouldFireBaron = gameTime >= nextBaronSpawn - timings.alertWindowSeconds && gameTime < nextBaronSpawn
            if (shouldFireBaron) {
                val seconds = ((nextBaronSpawn - gameTime).toInt())
                return strings.get("${rulePrefix}_objective_baron", seconds)
            }
        }

        return null
    }

    /**
     * Every 3 minutes after game start, remind to buy vision items.
     * Phase gate: starts at 180s, the cycle is managed by cooldown lifecycle.
     */
    protected fun evaluateVision(gameTime: Double, visionRuleId: String): RoleAdvice? {
        // No reminders before 3 minutes
        if (gameTime < 180.0) return null

        // No reminders after 25 minutes
        if (gameTime > 1500.0) return null

        if (isOnCooldown(visionRuleId, gameTime)) return null

        // Fire every 3 minutes (180s interval), but only within a 30s window per cycle
        val reminderWindow = 30.0
        val cycle = 180.0
        // Phase within each 180 s cycle counted from 180 s. At 370 s the phase is 10, so it fires.
        // At 420 s the phase is 60, so it stays silent.
        val phase = (gameTime - 180.0) % cycle
        if (phase > reminderWindow) return null

        // The cooldown comes from cooldownFor. If it is shorter than the 30 s window, the reminder
        // can repeat inside one cycle.
        setCooldown(visionRuleId, gameTime)
        return RoleAdvice(
            id = visionRuleId,
            text = strings.get("${rulePrefix}_vision"),
            type = AdviceType.INFO,
            priority = 60
        )
    }

    /** Level 6 power spike alert, fired once when the player is at level 5. */
    protected fun evaluateLevel6(
        level: Int?,
        gameTime: Double,
        level6RuleId: String,
    ): RoleAdvice? {
        // Match only if game has started (gameTime > 0)
        if (gameTime <= 0) return null

        // Fires at level 5, ahead of the spike, and at most once until firedOnce is cleared. A
        // null level never matches.
        if (level6RuleId !in firedOnce && level == 5) {
            firedOnce.add(level6RuleId)
            return RoleAdvice(
                id = level6RuleId,
                text = strings.get("${rulePrefix}_level6"),
                type = AdviceType.POWER_SPIKE,
                priority = 90,
                triggerType = "SPIKE_LEVEL_6"
            )
        }
        return null
    }

    /**
     * Suggest a recall when gold reaches the role's threshold, scaled by ELO tuning
     * and raised in fast game modes.
     */
    protected fun evaluateGoldBack(
        current: LiveClientDataDto,
        gameTime: Double,
        goldBackRuleId: String,
    ): RoleAdvice? {
        if (gameTime < 10.0) return null
        
        val player = current.activePlayer
        // A missing active player reads as 0 gold.
        val gold = player?.currentGold ?: 0.0
        
        // Fast mode is inferred from the timings: at most 2 dragons in total, or a negative
        // Voidgrub first spawn.
        val isFastMode = objectiveTimings.maxDragonsTotal <= 2 || objectiveTimings.voidgrubFirstSpawn < 0.0
        
        // ELO tuning scales the threshold relative to the mid-ELO base
        val tuning = eloTuning
        val baseThreshold = if (tuning != null) {
            (tuning.goldBackThreshold / MID_ELO_GOLD_BACK_BASE) * goldBackThreshold
        } else {
            goldBackThreshold
        }
        
        // Fast modes raise the threshold by 400 gold
        val effectiveThreshold = if (isFastMode) baseThreshold + 400.0 else baseThreshold

        if (gold >= effectiveThreshold && !isOnCooldown(goldBackRuleId, gameTime)) {
            setCooldown(goldBackRuleId, gameTime)
            return RoleAdvice(
                id = goldBackRuleId,
                text = strings.get("${rulePrefix}_gold_back", gold),
                type = AdviceType.INFO,
                priority = 60,
                triggerType = "HIGH_GOLD"
            )
        }
        return null
    }

    // ── Baron buff state ─────────────────────────────────────────────────────

    /**
     * Tracks whether a Baron buff-active alert has been fired this buff cycle.
     * Reset when the buff expires, the enemy takes Baron, a new Baron kill is seen, or on reset.
     */
    protected var baronBuffActiveAlerted = false

    /**
     * Tracks the last Baron kill event time we processed.
     */
    protected var lastBaronKillTime = 0.0

    // ── Specific global objective evaluators (Elder, Baron buff, Dragon Soul, ACE) ──

    /**
     * Baron Nashor buff notifications.
     * - Baron buff fresh: priority 95.
     * - Baron buff expiring: priority 95, alert 30s or less before the buff ends.
     * Does not fire when the enemy team killed Baron.
     * Phase-gated to MID and LATE phases.
     */
    protected fun evaluateBaronBuff(
        gameTime: Double,
        data: LiveClientDataDto,
    ): RoleAdvice? {
        log.d { "evaluateBaronBuff: checking... gameTime=$gameTime" }
        // Phase gate: Baron Nashor is MID to LATE
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.MID, GamePhase.LATE)) {
            log.d { "evaluateBaronBuff: returning null — phase gate (not MID/LATE)" }
            return null
        }

        val events = data.events?.events ?: emptyList()
        val baronKills = events.filter { it.eventName == "BaronKill" }

        if (baronKills.isEmpty()) {
            log.d { "evaluateBaronBuff: returning null — no BaronKill events" }
            return null
        }

        // The latest BaronKill decides everything below.
        val lastBaron = baronKills.maxByOrNull { it.eventTime ?: 0.0 } ?: return null
        val baronEventTime = lastBaron.eventTime ?: 0.0
        val timeSinceBaron = gameTime - baronEventTime

        // Baron Nashor buff duration is 180s (3 minutes)
        val baronBuffDuration = 180.0

        // If buff already expired, reset state and don't fire
        if (timeSinceBaron > baronBuffDuration) {
            baronBuffActiveAlerted = false
            lastBaronKillTime = 0.0
            log.d { "evaluateBaronBuff: returning null — buff expired (timeSinceBaron=${timeSinceBaron}s)" }
            return null
        }

        // Check if PLAYER's team killed Baron
        val activePlayer = data.activePlayer ?: return null
        val myDetails = data.allPlayers.firstOrNull { it.matchesActivePlayer(activePlayer) } ?: return null
        val myTeam = myDetails.team ?: return null

        // Find the team that got the Baron kill by matching killer name
        val killerName = lastBaron.killerName ?: return null
        // If the killer name matches no player, killerPlayer is null. The kill is then treated as
        // ours.
        val killerPlayer = data.allPlayers.firstOrNull {
            it.summonerName == killerName || it.riotId == killerName || it.riotIdGameName == killerName
        }
        // If we know the killer's team and it's the enemy's team, don't fire
        if (killerPlayer?.team != null && killerPlayer.team != myTeam) {
            baronBuffActiveAlerted = false
            log.d { "evaluateBaronBuff: returning null — enemy team killed Baron (killerTeam=${killerPlayer.team}, myTeam=$myTeam)" }
            return null
        }

        // Reset alert flag when a NEW Baron kill event occurs (different time)
        if (baronEventTime != lastBaronKillTime) {
            baronBuffActiveAlerted = false
            lastBaronKillTime = baronEventTime
        }

        // ── "Baron is up" alert (fresh buff) ──
        // Fire if the buff hasn't expired yet and hasn't been alerted for this cycle
        val timeRemaining = baronBuffDuration - timeSinceBaron

        // More than 30 s left gives a one-time fresh alert per cycle. 30 s or less gives the
        // expiring alert. For example, a kill at 1800 s checked at 1960 s leaves 20 s, which is
        // expiring.
        if (timeRemaining > 30.0) {
            if (baronBuffActiveAlerted) {
                log.d { "evaluateBaronBuff: returning null — already alerted for this buff cycle" }
                return null
            }
            val baseCooldown = 120.0
            // This cooldown's length comes from cooldownFor("global_baron_active").
            if (isOnCooldown("global_baron_active", gameTime)) {
                log.d { "evaluateBaronBuff: returning null — on cooldown (global_baron_active)" }
                return null
            }

            setCooldown("global_baron_active", gameTime)
            baronBuffActiveAlerted = true
            log.d { "evaluateBaronBuff: returning advice priority=95 (baron_active, timeRemaining=${timeRemaining}s)" }
            return RoleAdvice(
                "global_baron_active",
                strings.get("obj_baron_active"),
                AdviceType.INFO,
                95
            )
        }

        // ── "Baron buff expiring" alert (30s or less remaining) ──
        val expiringCooldown = applyEloCooldown(30.0)
        val lastFired = cooldowns["global_baron_expiring"]
        // The expiring alert repeats every ELO-scaled 30 s while buff time remains.
        if (lastFired != null && gameTime - lastFired < expiringCooldown) {
            log.d { "evaluateBaronBuff: returning null — on cooldown (global_baron_expiring)" }
            return null
        }
        setCooldown("global_baron_expiring", gameTime)
        log.d { "evaluateBaronBuff: returning advice priority=95 (baron_expiring, timeRemaining=${timeRemaining}s)" }
        return RoleAdvice(
            "global_baron_expiring",
            strings.get("obj_baron_expiring", timeRemaining),
            AdviceType.DANGER,
            95
        )
    }

    /**
     * Elder Dragon buff notification.
     * - Elder buff fresh: priority 98.
     * Does not fire when the enemy team killed Elder.
     * Phase-gated to LATE phase only.
     */
    protected fun evaluateElderBuff(
        gameTime: Double,
        data: LiveClientDataDto,
    ): RoleAdvice? {
        log.d { "evaluateElderBuff: checking... gameTime=$gameTime" }
        // Phase gate: Elder Dragon is LATE game only
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.LATE)) {
            log.d { "evaluateElderBuff: returning null — phase gate (not LATE)" }
            return null
        }

        // The cooldown length comes from cooldownFor. Without one, the alert repeats on every call
        // during the 150 s buff window.
        if (isOnCooldown("global_elder_active", gameTime)) {
            log.d { "evaluateElderBuff: returning null — on cooldown (global_elder_active)" }
            return null
        }

        val events = data.events?.events ?: emptyList()
        // Only DragonKill events with dragonType "Elder" count.
        val elderKills = events.filter {
            it.eventName == "DragonKill" && it.dragonType == "Elder"
        }

        if (elderKills.isEmpty()) {
            log.d { "evaluateElderBuff: returning null — no Elder Dragon kills in events" }
            return null
        }

        val lastElder = elderKills.maxByOrNull { it.eventTime ?: 0.0 } ?: return null
        val elderEventTime = lastElder.eventTime ?: 0.0
        val timeSinceElder = gameTime - elderEventTime

        // Elder buff duration is 150s
        val elderBuffDuration = 150.0

        // If too much time has elapsed, assume buff expired
        if (timeSinceElder > elderBuffDuration) {
            log.d { "evaluateElderBuff: returning null — buff expired (timeSinceElder=${timeSinceElder}s > 150s)" }
            return null
        }

        // Check if PLAYER's team killed Elder
        val activePlayer = data.activePlayer ?: return null
        val myDetails = data.allPlayers.firstOrNull { it.matchesActivePlayer(activePlayer) } ?: return null
        val myTeam = myDetails.team ?: return null

        val killerName = lastElder.killerName ?: return null
        // An unmatched killer name is treated as an ally kill.
        val killerPlayer = data.allPlayers.firstOrNull {
            it.summonerName == killerName || it.riotId == killerName || it.riotIdGameName == killerName
        }

        // If we know the killer's team and it's the enemy's team, don't fire
        if (killerPlayer?.team != null && killerPlayer.team != myTeam) {
            log.d { "evaluateElderBuff: returning null — enemy team killed Elder (killerTeam=${killerPlayer.team}, myTeam=$myTeam)" }
            return null
        }

        setCooldown("global_elder_active", gameTime)
        log.d { "evaluateElderBuff: returning advice priority=98 (elder_active)" }
        return RoleAdvice(
            "global_elder_active",
            strings.get("obj_elder_active"),
            AdviceType.DANGER,
            98
        )
    }

    /**
     * Dragon Soul proximity notifications.
     * Warns when either team is 1 non-Elder dragon away from getting Soul.
     * - Our team one away: priority 92
     * - Enemy team one away: priority 85
     * Phase-gated to MID and LATE phases.
     */
    protected fun evaluateDragonSoul(
        gameTime: Double,
        data: LiveClientDataDto,
    ): RoleAdvice? {
        log.d { "evaluateDragonSoul: checking... gameTime=$gameTime" }
        // Phase gate: Dragon Soul proximity is MID to LATE
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.MID, GamePhase.LATE)) {
            log.d { "evaluateDragonSoul: returning null — phase gate (not MID/LATE)" }
            return null
        }

        if (isOnCooldown("global_soul_proximity", gameTime)) {
            log.d { "evaluateDragonSoul: returning null — on cooldown (global_soul_proximity)" }
            return null
        }

        val events = data.events?.events ?: emptyList()
        val dragonKills = events.filter { it.eventName == "DragonKill" && it.dragonType != "Elder" }

        if (dragonKills.isEmpty()) {
            log.d { "evaluateDragonSoul: returning null — no non-Elder dragon kills" }
            return null
        }

        // Count dragons per team from killer names
        val activePlayer = data.activePlayer ?: return null
        val myDetails = data.allPlayers.firstOrNull { it.matchesActivePlayer(activePlayer) } ?: return null
        val myTeam = myDetails.team ?: return null

        var myTeamDragons = 0
        var enemyTeamDragons = 0

        // Kills whose killer matches no player count for neither team.
        for (kill in dragonKills) {
            val killer = kill.killerName ?: continue
            val killerTeam = data.allPlayers.firstOrNull { p ->
                p.summonerName == killer || p.riotId == killer || p.riotIdGameName == killer
            }?.team
            when (killerTeam) {
                myTeam -> myTeamDragons++
                else -> if (killerTeam != null) enemyTeamDragons++
            }
        }

        // Soul requires N dragons (depends on game mode)
        val dragonsNeeded = objectiveTimings.dragonsForSoul

        // Only fire if next dragon spawn is near (within 90s)
        val lastDragonKill = dragonKills.maxByOrNull { it.eventTime ?: 0.0 } ?: return null
        val lastDragonTime = lastDragonKill.eventTime ?: 0.0
        val nextDragonSpawn = lastDragonTime + objectiveTimings.dragonRespawn
        val timeUntilSpawn = nextDragonSpawn - gameTime

        // Fires only from 90 s before the next spawn up to the spawn itself.
        if (timeUntilSpawn > 90.0 || timeUntilSpawn < 0.0) {
            log.d { "evaluateDragonSoul: returning null — next dragon spawn outside 90s window (timeUntilSpawn=${timeUntilSpawn}s)" }
            return null
        }

        when {
            // Ally proximity is checked first. If both teams are one dragon away, only the ally
            // alert fires. For example, with 4 needed, 3 dragons trigger it.
            myTeamDragons == dragonsNeeded - 1 -> {
                // Both alerts share one cooldown key, so one suppresses the other.
                setCooldown("global_soul_proximity", gameTime)
                log.d { "evaluateDragonSoul: returning advice priority=92 (ally soul, myTeamDragons=${myTeamDragons}/${dragonsNeeded})" }
                return RoleAdvice(
                    "global_soul_ally",
                    strings.get("obj_soul_proximity_ally"),
                    AdviceType.DANGER,
                    92
                )
            }
            enemyTeamDragons == dragonsNeeded - 1 -> {
                setCooldown("global_soul_proximity", gameTime)
                log.d { "evaluateDragonSoul: returning advice priority=85 (enemy soul, enemyTeamDragons=${enemyTeamDragons}/${dragonsNeeded})" }
                return RoleAdvice(
                    "global_soul_enemy",
                    strings.get("obj_soul_proximity_enemy"),
                    AdviceType.DANGER,
                    85
                )
            }
            else -> {
                log.d { "evaluateDragonSoul: returning null — neither team close to soul (ally=$myTeamDragons, enemy=$enemyTeamDragons, needed=$dragonsNeeded)" }
                return null
            }
        }
    }

    /**
     * Runs all global objective and buff notification rules.
     *
     * Rules:
     * - Baron buff active: priority 95
     * - Baron buff expiring: priority 95
     * - Elder up: priority 98
     * - Dragon Soul within 1 of our team: priority 92
     * - Dragon Soul within 1 of enemy team: priority 85
     * - ACE play (all 5 enemies dead): priority 98
     * - Inhibitor exposed: priority 95
     * - Nexus turret destroyed by our team (push): priority 90
     * - Nexus turret destroyed (our side, defend): priority 90
     */
    protected fun evaluateGlobalObjectives(gameTime: Double, data: LiveClientDataDto): List<RoleAdvice> {
        // Every evaluator runs on each call and may set its own cooldown, even when others also
        // return advice. Null results are dropped and the order is fixed.
        return listOfNotNull(
            evaluateBaronBuff(gameTime, data),
            evaluateElderBuff(gameTime, data),
            evaluateDragonSoul(gameTime, data),
            evaluateAceAlly(gameTime, data),
            evaluateInhibitorPressure(gameTime, data),
            evaluateNexusTurretPressure(gameTime, data),
        )
    }

    /**
     * ACE detection — all enemy players are dead simultaneously.
     * Requires all enemies to have isDead == true, confirmed by either
     * a real Ace event within the last 15s or 3+ ChampionKill events within the last 15s.
     *
     * Priority: 98. Cooldown: 60s (ELO-scaled).
     */
    protected fun evaluateAceAlly(
        gameTime: Double,
        data: LiveClientDataDto,
    ): RoleAdvice? {
        log.d { "evaluateAceAlly: checking... gameTime=$gameTime" }
        // Phase gate: ACE windows matter from MID onwards
        if (!GamePhase.isPhaseActive(gameTime, GamePhase.MID, GamePhase.LATE)) {
            log.d { "evaluateAceAlly: returning null — phase gate (not MID/LATE)" }
            return null
        }

        val myDetails = data.allPlayers.firstOrNull { it.matchesActivePlayer(data.activePlayer) } ?: return null
        val myTeam = myDetails.team ?: return null

        // Get enemies (players not on our team)
        val enemies = data.allPlayers.filter { it.team != myTeam }
        // A full five-player enemy team is required.
        if (enemies.size < 5) {
            log.d { "evaluateAceAlly: returning null — fewer than 5 enemies (${enemies.size})" }
            return null
        }

        // Check if ALL enemies are dead
        val allDead = enemies.all { it.isDead == true }
        if (!allDead) {
            val aliveCount = enemies.count { it.isDead != true }
            log.d { "evaluateAceAlly: returning null — not all enemies dead (alive=$aliveCount)" }
            return null
        }

        // Cross-check with events for ACE signature (rapid simultaneous deaths)
        val events = data.events?.events ?: emptyList()
        val recentWindow = 15.0 // seconds
        // An event with no time counts as time 0. It can never be recent inside the MID/LATE phase
        // gate.
        val recentAceEvent = events.any { it.isAce() && gameTime - (it.eventTime ?: 0.0) < recentWindow }
        // The burst counts ChampionKill events from either team.
        val recentKillBurst = hasRecentAceKillHeuristic(gameTime, events)

        // Must confirm via events (real ACE event or kill burst heuristic)
        if (!recentAceEvent && !recentKillBurst) {
            log.d { "evaluateAceAlly: returning null — no real Ace event and fewer than 3 kills in last 15s" }
            return null
        }

        // Cooldown check (60s)
        val cooldownId = "global_ace"
        val cooldownSeconds = 60.0
        val effectiveCooldown = applyEloCooldown(cooldownSeconds)
        val lastFired = cooldowns[cooldownId]
        if (lastFired != null && gameTime - lastFired < effectiveCooldown) {
            log.d { "evaluateAceAlly: returning null — on cooldown (global_ace)" }
            return null
        }

        // The cooldown is set directly with an ELO-scaled duration instead of through cooldownFor.
        cooldowns[cooldownId] = gameTime
        log.d { "evaluateAceAlly: returning advice priority=98 (ACE detected, ${enemies.size} enemies dead, viaRealEvent=$recentAceEvent)" }
        return RoleAdvice(
            cooldownId,
            strings.get("obj_ace_ally"),
            AdviceType.POWER_SPIKE,
            98
        )
    }

    /**
     * Heuristic: if 3+ ChampionKill events occurred within the last 15 seconds,
     * treat it as an ACE (rapid simultaneous deaths).
     */
    private fun hasRecentAceKillHeuristic(gameTime: Double, events: List<EventDto>): Boolean {
        val recentKillWindow = 15.0
        val recentKills = events.count {
            val eventAge = gameTime - (it.eventTime ?: 0.0)
            eventAge < recentKillWindow && it.eventName == "ChampionKill"
        }
        return recentKills >= 3
    }

    /**
     * Inhibitor exposed — when our team kills an inhibitor, enemy exposed briefly.
     * Priority: 95. Cooldown: 120s. Late game only (after 25 min).
     */
    protected fun evaluateInhibitorPressure(
        gameTime: Double,
        data: LiveClientDataDto,
    ): RoleAdvice? {
        log.d { "evaluateInhibitorPressure: checking... gameTime=$gameTime" }
        // Inhibitor kills only matter late game (respawn window = interaction window)
        if (gameTime < 1500.0) { // 25 minutes
            log.d { "evaluateInhibitorPressure: returning null — gameTime < 1500s (too early for inhibitors)" }
            return null
        }

        val myDetails = data.allPlayers.firstOrNull { it.matchesActivePlayer(data.activePlayer) } ?: return null
        val myTeam = myDetails.team ?: return null

        // A missing events list stops this rule, rather than being treated as an empty list.
        val events = data.events?.events ?: return run {
            log.d { "evaluateInhibitorPressure: returning null — no events data" }
            null
        }
        val inhibKills = events.filter { it.eventName == "InhibKilled" && it.inhibKilled != null }

        if (inhibKills.isEmpty()) {
            log.d { "evaluateInhibitorPressure: returning null — no InhibKilled events" }
            return null
        }

        // Find the most recent inhib kill by our team (killer on our team)
        val ourLastInhibKill = inhibKills.filter { inhibEvent ->
            val killer = inhibEvent.killerName ?: return@filter false
            // The killer is matched by summonerName or riotId only, not riotIdGameName. Inhibitors
            // our team lost are never considered.
            data.allPlayers.any { p -> p.team == myTeam && (p.summonerName == killer || p.riotId == killer) }
        }.maxOfOrNull { it.eventTime ?: 0.0 } ?: return run {
            log.d { "evaluateInhibitorPressure: returning null — no enemy inhib kill by our team" }
            null
        }

        // Fires while the inhibitor our team last destroyed is still respawning.
        val respawnTime = ourLastInhibKill + objectiveTimings.inhibitorRespawn
        // Advice fires while the inhibitor is still respawning (active exposed window)
        if (gameTime >= respawnTime) {
            log.d { "evaluateInhibitorPressure: returning null — enemy inhibitor has respawned" }
            return null
        }

        // Cooldown: 120s
        val cooldownId = "global_inhibitor"
        val cooldownSeconds = 120.0
        val effectiveCooldown = applyEloCooldown(cooldownSeconds)
        val lastFired = cooldowns[cooldownId]
        if (lastFired != null && gameTime - lastFired < effectiveCooldown) {
            log.d { "evaluateInhibitorPressure: returning null — on cooldown (global_inhibitor)" }
            return null
        }

        cooldowns[cooldownId] = gameTime
        log.d { "evaluateInhibitorPressure: returning advice priority=95 (inhibitor exposed)" }
        return RoleAdvice(
            cooldownId,
            strings.get("obj_inhibitor_exposed"),
            AdviceType.INFO,
            95
        )
    }

    /**
     * Nexus turret destroyed — fires while the turret is still respawning.
     * Pushes if our team destroyed a nexus turret, otherwise asks to defend.
     * Priority: 90. Cooldown: 120s. Late game only.
     */
    protected fun evaluateNexusTurretPressure(
        gameTime: Double,
        data: LiveClientDataDto,
    ): RoleAdvice? {
        log.d { "evaluateNexusTurretPressure: checking... gameTime=$gameTime" }
        // Nexus events only relevant late game
        if (gameTime < 1500.0) { // 25 min
            log.d { "evaluateNexusTurretPressure: returning null — gameTime < 1500s (too early)" }
            return null
        }

        val events = data.events?.events ?: return run {
            log.d { "evaluateNexusTurretPressure: returning null — no events data" }
            null
        }
        val nexusTurretKills = events.filter {
            it.isNexusTurretKill()
        }

        if (nexusTurretKills.isEmpty()) {
            log.d { "evaluateNexusTurretPressure: returning null — no nexus turret kills" }
            return null
        }

        // Find the most recent nexus turret kill
        val lastKill = nexusTurretKills.maxOfOrNull { it.eventTime ?: 0.0 } ?: return null
        // Only the most recent nexus turret kill, by either team, is considered.
        val respawnTime = lastKill + objectiveTimings.nexusTurretRespawn

        // Respawn window open = still within respawn period
        if (gameTime >= respawnTime) {
            log.d { "evaluateNexusTurretPressure: returning null — nexus turret has respawned" }
            return null
        }

        // Did our team destroy the enemy nexus turret, or did the enemy destroy ours?
        val myDetails = data.allPlayers.firstOrNull { it.matchesActivePlayer(data.activePlayer) } ?: return null
        val myTeam = myDetails.team ?: return null

        // Check if any ally killed the enemy nexus turret
        val ourTeamKilled = nexusTurretKills.filter { (it.eventTime ?: 0.0) == lastKill }.any { inhibEvent ->
            val killer = inhibEvent.killerName ?: return@any false
            data.allPlayers.any { ally ->
                ally.team == myTeam && (ally.summonerName == killer || ally.riotId == killer)
            }
        }

        // Cooldown: 120s
        val cooldownId = "global_nexus_turret"
        val cooldownSeconds = 120.0
        val effectiveCooldown = applyEloCooldown(cooldownSeconds)
        val lastFired = cooldowns[cooldownId]
        if (lastFired != null && gameTime - lastFired < effectiveCooldown) {
            log.d { "evaluateNexusTurretPressure: returning null — on cooldown" }
            return null
        }

        // Push and defend share one cooldown key, so either one silences the other for the
        // cooldown.
        cooldowns[cooldownId] = gameTime

        return if (ourTeamKilled) {
            // Enemy nexus open — push for it
            log.d { "evaluateNexusTurretPressure: enemy nexus turret down — push to close" }
            RoleAdvice(
                "${cooldownId}_pressure",
                strings.get("obj_nexus_turret_exposed"),
                AdviceType.INFO,
                90
            )
        } else {
            // Our nexus turret open — we need to defend
            log.d { "evaluateNexusTurretPressure: our nexus turret down — defend base" }
            RoleAdvice(
                "${cooldownId}_defend",
                strings.get("obj_nexus_turret_defend"),
                AdviceType.INFO,
                90
            )
        }
    }

    /**
     * Re-evaluate the build order immediately, bypassing the build reminder cooldown.
     */
    override fun forceBuildReevaluate(current: LiveClientDataDto, gameTime: Double): RoleAdvice? {
        if (!buildReminderEnabled) return null
        // Clear the build reminder cooldown for an immediate check
        val ruleId = "${rulePrefix}_build_reminder"
        // Only the cooldown is cleared. While alive with an unchanged suggestion, the reminder
        // still stays quiet. This applies only if subclasses use this exact rule ID.
        cooldowns.remove(ruleId)
        return evaluateBuildReminder(current, gameTime, ruleId)
    }

    // ── Companion Constants ───────────────────────────────────────────────────

    companion object {
        private const val MID_ELO_GOLD_BACK_BASE = 1500.0
        private const val ACE_EVENT_WINDOW_SECONDS = 15.0
        private const val ACE_HEURISTIC_KILL_WINDOW_SECONDS = 15.0
        private const val ACE_HEURISTIC_MIN_KILLS = 3
    }
}


fun evaluateTeamAdvantage(
    current: LiveClientDataDto,
    myTeam: String?
): TeamAdvantageResult? {
    if (myTeam == null) return null
    val players = current.allPlayers
    if (players.isEmpty()) return null

    val allies = players.filter { it.team == myTeam }
    // Players with a null team count for neither side.
    val enemies = players.filter { it.team != myTeam && it.team != null }

    val alliesAlive = allies.count { it.isDead != true }
    val enemiesAlive = enemies.count { it.isDead != true }
    val bodyAdv = alliesAlive - enemiesAlive

    val allyKills = allies.sumOf { it.scores?.kills ?: 0 }
    val enemyKills = enemies.sumOf { it.scores?.kills ?: 0 }
    val killAdv = allyKills - enemyKills

    // An empty level list averages to NaN. NaN becomes 0 at toInt, so levels then add nothing.
    val avgAllyLevel = allies.mapNotNull { it.level }.average()
    val avgEnemyLevel = enemies.mapNotNull { it.level }.average()
    val levelAdv = avgAllyLevel - avgEnemyLevel

    // killAdv/5 is integer division. For example, 5 vs 3 alive gives 6, 12 vs 5 kills gives 1, and
    // a level gap of 0.6 gives 1, for a total of 8 (AHEAD).
    val score = bodyAdv * 3 + killAdv / 5 + (levelAdv * 2).toInt()
    val advantage = when {
        // The boundaries are strict, so scores from −3 to 3 are NEUTRAL.
        score > 3 -> TeamAdvantage.AHEAD
        score < -3 -> TeamAdvantage.BEHIND
        else -> TeamAdvantage.NEUTRAL
    }
    return TeamAdvantageResult(score, advantage, bodyAdv, killAdv, levelAdv)
}

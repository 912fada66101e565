package com.solsario.shared.core.engine.trigger

import com.solsario.shared.core.engine.role.ObjectiveTimings
import com.solsario.shared.datamodels.layerzero.AIEventTrigger
import com.solsario.shared.datamodels.match.MatchType
import com.solsario.shared.datamodels.riot.EventDto

/**
 * Detects API-triggering game events locally by diffing kill event counts
 * between poll cycles.
 *
 * Returns an [AIEventTrigger] when a game state change is significant
 * enough to warrant an LLM call, or `null` when no qualifying
 * event has occurred (enforces the API cooldown automatically).
 *
 * - Herald and Voidgrub checks are gated on [ObjectiveTimings]; Dragon is capped
 *   by [ObjectiveTimings.maxDragonsTotal].
 * - API cadence uses [MatchType.apiConfig].
 * - [apply] commits the state for a trigger; [detect] never changes it.
 *
 * @param objectiveTimings uses [ObjectiveTimings.hasHerald], [ObjectiveTimings.hasVoidgrubs],
 *   and [ObjectiveTimings.maxDragonsTotal] to gate objective detection.
 * @param matchType used for api cadence config (cooldown, first tower fallback).
 */
class LocalTriggerDetector(
    private val objectiveTimings: ObjectiveTimings,
    private val matchType: MatchType,
) {
    var firstTowerFallen       = false
        private set
    var lastBaronCount         = 0
        private set
    var lastDragonCount        = 0
        private set
    var lastHeraldCount        = 0
        private set
    var lastVoidgrubCount      = 0
        private set
    var lastInhibCount         = 0
        private set
    var lastNexusTurretCount   = 0
        private set
    var lastTowerCount         = 0
        private set

    // Initialised to -300 seconds so the periodic check is already due at game start
    // once the API cooldown has elapsed.
    var lastApiCallGameTime    = -300.0
        private set

    /**
     * Analyse a fresh batch of [events] at [gameTime] (seconds) and return the
     * highest-priority trigger, or `null` if no qualifying event occurred or
     * the API cooldown has not elapsed.
     *
     * Does NOT update internal state — call [apply] for that.
     *
     * Priority (highest to lowest):
     *  1. [AIEventTrigger.FIRST_TOWER]           — first turret dies, or the fallback time is reached
     *  2. [AIEventTrigger.MAJOR_OBJECTIVE_LOST]  — Baron / Dragon / Herald /
     *     Voidgrub / inhibitor / Nexus turret. Herald and Voidgrub checks are skipped
     *     when the match type has no such objective.
     *  3. [AIEventTrigger.GOLD_DELTA]            — 2+ turrets died since the last committed count
     *  4. [AIEventTrigger.PERIODIC_CHECK]        — 5 minutes since last API call
     */
    fun detect(gameTime: Double, events: List<EventDto>): AIEventTrigger? {
        if (gameTime - lastApiCallGameTime < matchType.apiConfig.llmCallCooldownSeconds) return null

        val towerCount    = events.count { it.eventName == "TurretKilled" }
        val baronCount    = events.count { it.eventName == "BaronKill" }
        val dragonCount   = events.count { it.eventName == "DragonKill" }
        val heraldCount   = events.count { it.eventName == "HeraldKill" }
        val voidgrubCount = events.count { it.eventName == "VoidgrubKill" }

        // 1. First turret fallen
        if (!firstTowerFallen) {
            // Get fallback time for first tower based on match type
            val firstTowerFallback = matchType.apiConfig.firstTowerFallbackSeconds
            // Fire on actual event (towerCount > 0) OR via game time elapsed as fallback
            if (towerCount > 0 || gameTime >= firstTowerFallback) {
                return AIEventTrigger.FIRST_TOWER
            }
        }

        // 2. Major objective lost
        if (baronCount > lastBaronCount) return AIEventTrigger.MAJOR_OBJECTIVE_LOST

        // Dragon: only fires while the live count is below maxDragonsTotal for this match type.
        if (dragonCount > lastDragonCount &&
            dragonCount < objectiveTimings.maxDragonsTotal
        ) return AIEventTrigger.MAJOR_OBJECTIVE_LOST

        if (objectiveTimings.hasHerald    && heraldCount   > lastHeraldCount)   return AIEventTrigger.MAJOR_OBJECTIVE_LOST
        if (objectiveTimings.hasVoidgrubs && voidgrubCount > lastVoidgrubCount) return AIEventTrigger.MAJOR_OBJECTIVE_LOST

        val inhibCount = events.count { it.eventName == "InhibKilled" }
        if (inhibCount > lastInhibCount) return AIEventTrigger.MAJOR_OBJECTIVE_LOST

        // Nexus turret: a TurretKilled event whose turretId ends with "_04"
        val nexusTurretCount = events.count {
            it.eventName == "TurretKilled" && it.turretId?.endsWith("_04") == true
        }
        if (nexusTurretCount > lastNexusTurretCount) return AIEventTrigger.MAJOR_OBJECTIVE_LOST

        // 3. Multiple turrets fallen since the last committed count (significant gold swing)
        if (towerCount >= lastTowerCount + 2) return AIEventTrigger.GOLD_DELTA

        // 4. Periodic check — fires once 5 minutes have passed since the last API call.
        if (gameTime - lastApiCallGameTime >= 300.0) return AIEventTrigger.PERIODIC_CHECK

        return null
    }

    /**
     * Commit internal state for [trigger] and record [gameTime] as the last API call time.
     *
     * For [AIEventTrigger.MAJOR_OBJECTIVE_LOST] only one objective type is advanced
     * per call, in the same priority order that [detect] uses.
     */
    fun apply(trigger: AIEventTrigger, gameTime: Double, events: List<EventDto>) {
        when (trigger) {
            AIEventTrigger.FIRST_TOWER -> {
                firstTowerFallen = true
                lastTowerCount   = events.count { it.eventName == "TurretKilled" }
            }
            AIEventTrigger.MAJOR_OBJECTIVE_LOST -> {
                val baronCount    = events.count { it.eventName == "BaronKill" }
                val dragonCount   = events.count { it.eventName == "DragonKill" }
                val heraldCount   = events.count { it.eventName == "HeraldKill" }
                val voidgrubCount = events.count { it.eventName == "VoidgrubKill" }
                val inhibCount    = events.count { it.eventName == "InhibKilled" }
                val nexusCount    = events.count {
                    it.eventName == "TurretKilled" && it.turretId?.endsWith("_04") == true
                }
                // Seed one objective type per call — any remaining ones are picked up
                // by a later detect() call.
                when {
                    baronCount > lastBaronCount                               -> lastBaronCount = baronCount
                    dragonCount > lastDragonCount                             -> lastDragonCount = dragonCount
                    objectiveTimings.hasHerald    && heraldCount   > lastHeraldCount   -> lastHeraldCount = heraldCount
                    objectiveTimings.hasVoidgrubs && voidgrubCount > lastVoidgrubCount -> lastVoidgrubCount = voidgrubCount
                    inhibCount  > lastInhibCount  -> lastInhibCount = inhibCount
                    nexusCount  > lastNexusTurretCount -> lastNexusTurretCount = nexusCount
                }
            }
            AIEventTrigger.GOLD_DELTA ->
                lastTowerCount = events.count { it.eventName == "TurretKilled" }
            AIEventTrigger.PERIODIC_CHECK -> { /* Time-only gate — no count to update */ }
        }
        lastApiCallGameTime = gameTime
    }

    /** Resets all counters. */
    fun reset() {
        firstTowerFallen     = false
        lastBaronCount       = 0
        lastDragonCount      = 0
        lastHeraldCount      = 0
        lastVoidgrubCount    = 0
        lastInhibCount       = 0
        lastNexusTurretCount = 0
        lastTowerCount       = 0
        lastApiCallGameTime  = -300.0
    }
}

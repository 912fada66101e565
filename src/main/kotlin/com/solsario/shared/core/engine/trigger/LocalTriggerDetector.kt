package com.solsario.shared.core.engine.trigger

import com.solsario.shared.core.engine.role.GamePhase
import com.solsario.shared.core.engine.role.ObjectiveTimings
import com.solsario.shared.datamodels.layerzero.AIEventTrigger
import com.solsario.shared.datamodels.match.MatchType
import com.solsario.shared.datamodels.riot.EventDto
import com.solsario.shared.datamodels.riot.TowerTier

// ═══════════════════════════════════════════════════════════════════
// Trigger detection. Observes game events and decides *when* the LLM
// should be consulted — but never makes the advice decision itself.
// Detected events are batched in a debounce window so related triggers
// reach the LLM together.
// ═══════════════════════════════════════════════════════════════════

class LocalTriggerDetector(
    private val objectiveTimings: ObjectiveTimings,
    private val matchType: MatchType
) {
    /** True once the first tower of the match has been observed (or
     *  the first-tower fallback time has been reached). */
    var firstTowerFallen: Boolean = false
        private set

    // Counts of events already queued, so the same event doesn't fire twice.
    var lastBaronCount = 0
        private set
    var lastDragonCount = 0
        private set
    var lastHeraldCount = 0
        private set
    var lastVoidgrubCount = 0
        private set
    var lastInhibCount = 0
        private set
    var lastNexusTurretCount = 0
        private set
    var lastTowerCount = 0
        private set
    /**
     * Starting 300 s in the past means that at game time 0 a 300 s gap already counts toward both
     * the periodic check and the call cooldown.
     */
    var lastApiCallGameTime: Double = -300.0
        private set

    // Debounced trigger batch. Events that arrive while the window is open
    // reach the LLM together in a SINGLE advice call instead of one call each.
    private val pendingBatch = mutableListOf<DetectedEvent>()
    /**
     * -1.0 marks that no window is open. The value matters only while pendingBatch holds events.
     */
    private var windowOpenedAt: Double = -1.0

    // How many times the current window has been extended by new triggers.
    // Reset when the batch is drained. Capped at MAX_WINDOW_EXTENSIONS so a
    // sustained teamfight can't hold the batch open forever.
    private var windowExtensions: Int = 0

    /**
     * Counts are recomputed from the full event list on every call, and a trigger is queued only
     * when a count rises above its stored value. A shorter list never lowers the stored value, so
     * nothing fires until the old count is passed. Events join the batch in the order first tower,
     * objectives, towers, periodic check.
     */
    fun ingest(gameTime: Double, events: List<EventDto>) {
        val currentTowerCount = events.count { it.isTurretKilled() }
        val currentBaronCount = events.count { it.isBaronKill() }
        val currentDragonCount = events.count { it.isDragonKill() }
        val currentHeraldCount = events.count { it.isHeraldKill() }
        val currentVoidgrubCount = events.count { it.isVoidgrubKill() }
        val currentInhibCount = events.count { it.isInhibKilled() }
        val currentNexusTurretCount = events.count { it.isNexusTurretKill() }

        // First tower, or fallback time reached
        if (!firstTowerFallen) {
            val firstTowerFallback = matchType.apiConfig.firstTowerFallbackSeconds
            // The fallback fires FIRST_TOWER even when no tower has been killed. Storing the
            // current tower count here keeps those towers from also counting toward the two-tower
            // trigger below.
            if (currentTowerCount > 0 || gameTime >= firstTowerFallback) {
                firstTowerFallen = true
                lastTowerCount = currentTowerCount
                addToBatch(AIEventTrigger.FIRST_TOWER, gameTime, "first_tower")
            }
        }

        // Baron/Dragon/Herald/Voidgrub/Inhib/Nexus turret
        if (currentBaronCount > lastBaronCount) {
            lastBaronCount = currentBaronCount
            addToBatch(AIEventTrigger.MAJOR_OBJECTIVE_LOST, gameTime, "baron")
        }

        // Only kills below maxDragonsTotal are queued. The kill that reaches the total is never
        // reported, and the stored count stays one short.
        if (currentDragonCount > lastDragonCount &&
            currentDragonCount < objectiveTimings.maxDragonsTotal) {
            lastDragonCount = currentDragonCount
            addToBatch(AIEventTrigger.MAJOR_OBJECTIVE_LOST, gameTime, "dragon")
        }

        // When the map has no Herald (or, below, no Voidgrubs), the stored count is left
        // untouched.
        if (objectiveTimings.hasHerald && currentHeraldCount > lastHeraldCount) {
            lastHeraldCount = currentHeraldCount
            addToBatch(AIEventTrigger.MAJOR_OBJECTIVE_LOST, gameTime, "herald")
        }

        if (objectiveTimings.hasVoidgrubs && currentVoidgrubCount > lastVoidgrubCount) {
            lastVoidgrubCount = currentVoidgrubCount
            addToBatch(AIEventTrigger.MAJOR_OBJECTIVE_LOST, gameTime, "voidgrub")
        }

        if (currentInhibCount > lastInhibCount) {
            lastInhibCount = currentInhibCount
            addToBatch(AIEventTrigger.MAJOR_OBJECTIVE_LOST, gameTime, "inhibitor")
        }

        if (currentNexusTurretCount > lastNexusTurretCount) {
            lastNexusTurretCount = currentNexusTurretCount
            addToBatch(AIEventTrigger.MAJOR_OBJECTIVE_LOST, gameTime, "nexus_turret")
        }

        // Two or more towers lost: queued as a GOLD_DELTA trigger, tagged with
        // the tier of the most recent tower kill
        if (currentTowerCount >= lastTowerCount + 2) {
            val towerTier = events
                .filter { it.isTurretKilled() }
                .maxByOrNull { it.eventTime ?: 0.0 }
                ?.towerTier() ?: TowerTier.UNKNOWN
            lastTowerCount = currentTowerCount
            addToBatch(AIEventTrigger.GOLD_DELTA, gameTime, "towers_lost:${towerTier.name.lowercase()}")
        }

        // Periodic check fallback.
        // Queues a PERIODIC_CHECK detected event when enough gameTime has
        // passed since the last LLM call AND nothing is already sitting in
        // pendingBatch. TriggerPriorityMatrix treats PERIODIC_CHECK as the
        // lowest priority, so a Baron/dragon landing in the same batch
        // window will dominate the lead/support summary.
        if (pendingBatch.isEmpty() &&
            (gameTime - lastApiCallGameTime) >= matchType.apiConfig.periodicCheckSeconds) {
            addToBatch(AIEventTrigger.PERIODIC_CHECK, gameTime, "periodic_check", immediate = true)
        }
    }

    private fun addToBatch(type: AIEventTrigger, gameTime: Double, detail: String, immediate: Boolean = false) {
        if (pendingBatch.isEmpty()) {
            // Absolute first event in this batch — open the window anchored at this event's time
            windowOpenedAt = if (immediate) gameTime - 100_000.0 else gameTime
            windowExtensions = 0
        } else if (windowExtensions < MAX_WINDOW_EXTENSIONS) {
            // A new event joins the existing batch. Extend the window so the
            // whole sequence of related triggers (tower push, inhibitor,
            // nexus open) flushes together in ONE advice call instead of
            // firing individually as each trigger lands seconds apart.
            windowExtensions++
        }
        pendingBatch.add(DetectedEvent(type, gameTime, detail))
    }

    /**
     * Dynamic window sizing by game phase.
     *   Early: 25 s base, extended up to 40 s.
     *   Mid:   20 s base, extended up to 35 s.
     *   Late:  15 s base, extended up to 25 s.
     * Each add to the batch while the window is already open adds
     * DEBOUNCE_EXTENSION_SECONDS, capped at the phase max.
     */
    private fun currentWindowSeconds(gameTime: Double): Double {
        // The phase is read at the time of the check, not when the window opened. Two extensions
        // in EARLY give 25 + 16 = 41 s, capped to 40 s. In LATE they give 15 + 16 = 31 s, capped
        // to 25 s.
        val phase = GamePhase.getGamePhase(gameTime, matchType)
        val (base, max) = when (phase) {
            GamePhase.EARLY -> EARLY_BASE_WINDOW_SECONDS to EARLY_MAX_WINDOW_SECONDS
            GamePhase.MID -> MID_BASE_WINDOW_SECONDS to MID_MAX_WINDOW_SECONDS
            GamePhase.LATE -> LATE_BASE_WINDOW_SECONDS to LATE_MAX_WINDOW_SECONDS
        }
        val extended = base + windowExtensions * DEBOUNCE_EXTENSION_SECONDS
        return extended.coerceAtMost(max)
    }

    /**
     * Returns true if the current pending batch is ready to be sent as a
     * single combined call. Two conditions must both hold:
     *   (1) the debounce/extension window has elapsed since the batch's first
     *       event was added (this lets a cluster of fight events accumulate
     *       into one batch instead of firing individually),
     *   (2) the cooldown between LLM calls has elapsed, to avoid flooding
     *       the API even when the events are genuinely independent.
     */
    fun isBatchReady(gameTime: Double): Boolean {
        if (pendingBatch.isEmpty()) return false
        val windowElapsed = gameTime - windowOpenedAt >= currentWindowSeconds(gameTime)
        val cooldownElapsed = gameTime - lastApiCallGameTime >= matchType.apiConfig.llmCallCooldownSeconds
        return windowElapsed && cooldownElapsed
    }

    /**
     * Drains the pending batch and returns the events that should be sent to
     * the LLM in a single combined call. Resets both the batch and the window
     * anchor — the next trigger that lands after this call starts a fresh
     * debounce window.
     */
    fun drainBatch(gameTime: Double): List<DetectedEvent> {
        // The batch is copied before clearing so the returned list is unaffected by later adds.
        val drained = pendingBatch.toList()
        pendingBatch.clear()
        windowOpenedAt = -1.0
        windowExtensions = 0
        // Count the drain itself as an LLM call so the cooldown enforces
        // spacing even if the next batch becomes "ready" one tick later.
        lastApiCallGameTime = gameTime
        return drained
    }

    companion object {
        // Base debounce window lengths by game phase, counted from the first
        // event of the batch.
        private const val EARLY_BASE_WINDOW_SECONDS = 25.0
        private const val MID_BASE_WINDOW_SECONDS = 20.0
        private const val LATE_BASE_WINDOW_SECONDS = 15.0

        // When a new event lands inside the open window we extend the close
        // time by this many seconds, up to a per-phase cap, so a burst of
        // fight events flushes together.
        private const val DEBOUNCE_EXTENSION_SECONDS = 8.0
        // Maximum extensions per window so steady event flow can't hold a
        // batch open indefinitely.
        private const val MAX_WINDOW_EXTENSIONS = 2

        // Maximum window-close times (seconds after window opens).
        private const val EARLY_MAX_WINDOW_SECONDS = 40.0
        private const val MID_MAX_WINDOW_SECONDS = 35.0
        private const val LATE_MAX_WINDOW_SECONDS = 25.0

        // Offset used to open window in the past for periodic-check events.
        private const val IMMEDIATE_WINDOW_OFFSET_SECONDS = 100_000.0
    }

    /** Resets the detector to its initial state. */
    fun reset() {
        firstTowerFallen = false
        lastBaronCount = 0
        lastDragonCount = 0
        lastHeraldCount = 0
        lastVoidgrubCount = 0
        lastInhibCount = 0
        lastNexusTurretCount = 0
        lastTowerCount = 0
        // Restores the same 300 s head start as at construction.
        lastApiCallGameTime = -300.0
        pendingBatch.clear()
        windowOpenedAt = -1.0
        windowExtensions = 0
    }
}

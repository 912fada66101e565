package com.solsario.shared.core.engine.trigger

// Decides which detected trigger is "lead" and which is "support" when a
// debounce batch contains multiple events. We map the free-text
// DetectedEvent.detail strings onto a numeric priority, giving a
// deterministic ranking.
//
// Baron is the top of the priority list.
object TriggerPriorityMatrix {

    // Priorities per detail prefix.
    private const val PRIORITY_BARON: Int = 100
    private const val PRIORITY_TOWERS_LOST_NEXUS: Int = 92
    private const val PRIORITY_NEXUS_TURRET: Int = 90
    private const val PRIORITY_INHIBITOR: Int = 88
    private const val PRIORITY_TOWERS_LOST_INHIBITOR: Int = 85
    private const val PRIORITY_DRAGON: Int = 80
    private const val PRIORITY_HERALD: Int = 75
    private const val PRIORITY_TOWERS_LOST_INNER: Int = 65
    private const val PRIORITY_VOIDGRUB: Int = 55
    private const val PRIORITY_FIRST_TOWER: Int = 50
    private const val PRIORITY_TOWERS_LOST_OUTER: Int = 45
    private const val PRIORITY_PERIODIC_CHECK: Int = 5
    /**
     * Unmatched details rank 30, above periodic checks and below every listed objective.
     */
    private const val DEFAULT_PRIORITY: Int = 30

    /**
     * The first matching prefix wins, so a prefix that extends another must be listed before it.
     * Matching is case-sensitive.
     */
    private val PRIORITY_BY_DETAIL_PREFIX: List<Pair<String, Int>> = listOf(
        "baron" to PRIORITY_BARON,
        "towers_lost:nexus" to PRIORITY_TOWERS_LOST_NEXUS,
        "nexus_turret" to PRIORITY_NEXUS_TURRET,
        "inhibitor" to PRIORITY_INHIBITOR,
        "towers_lost:inhibitor" to PRIORITY_TOWERS_LOST_INHIBITOR,
        "dragon" to PRIORITY_DRAGON,
        "herald" to PRIORITY_HERALD,
        "towers_lost:inner" to PRIORITY_TOWERS_LOST_INNER,
        "voidgrub" to PRIORITY_VOIDGRUB,
        "first_tower" to PRIORITY_FIRST_TOWER,
        "towers_lost:outer" to PRIORITY_TOWERS_LOST_OUTER,
        "periodic_check" to PRIORITY_PERIODIC_CHECK
    )

    /** Priority of the first prefix matching [detail], or DEFAULT_PRIORITY
     *  if none matches. */
    internal fun priorityOf(detail: String): Int =
        PRIORITY_BY_DETAIL_PREFIX.firstOrNull { (prefix, _) ->
            detail.startsWith(prefix)
        }?.second ?: DEFAULT_PRIORITY

    /** Returns events ordered by priority (highest first). Stable vs. input
     *  order for equal-priority pairs (kotlin's sortedByDescending is stable). */
    fun rank(events: List<DetectedEvent>): List<DetectedEvent> =
        events.sortedByDescending { priorityOf(it.detail) }

    /** First and second elements of the ranked list, each null if absent. */
    fun leadAndSupport(events: List<DetectedEvent>): Pair<DetectedEvent?, DetectedEvent?> {
        // Ties keep input order, so among equal priorities the earlier event leads.
        val ranked = rank(events)
        return ranked.getOrNull(0) to ranked.getOrNull(1)
    }

    /** Descriptive strings for the lead + support events
     *  (e.g. "MAJOR_OBJECTIVE_LOST (baron) at 1820s"). */
    fun summarize(events: List<DetectedEvent>): List<String> {
        val (lead, support) = leadAndSupport(events)
        // An empty input yields an empty list and a single event yields one string; the lead
        // always comes first.
        return listOfNotNull(
            lead?.let { describe(it) },
            support?.let { describe(it) }
        )
    }

    /**
     * toInt truncates, so an eventTime of 1820.9 prints as 1820s.
     */
    private fun describe(event: DetectedEvent): String =
        "${event.type.name} (${event.detail}) at ${event.eventTime.toInt()}s"
}

package com.solsario.shared.core.engine.role.bot

import com.solsario.shared.core.engine.role.GamePhase
import com.solsario.shared.core.engine.role.LaneCrossMapHeuristics
import com.solsario.shared.core.i18n.StringsProvider

/**
 * Late-game role heuristics for BOTTOM (bot lane pair).
 *
 * Configures [LaneCrossMapHeuristics] for the bot lane.
 */
class BotLateHeuristics(
    strings: StringsProvider,
    processedEventIds: Set<Int>,
) : LaneCrossMapHeuristics(
    strings = strings,
    processedEventIds = processedEventIds,
    rulePrefix = "bot",
    lateGamePhases = setOf(GamePhase.LATE),
    laneFilter = { pos -> pos == "BOTTOM" || pos == "ADC" || pos == "CARRY" },
)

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
    processedEventIds: MutableSet<Int>,
) : LaneCrossMapHeuristics(
    strings = strings,
    processedEventIds = processedEventIds,
    rulePrefix = "bot",
    crossMapPhases = setOf(GamePhase.LATE),
    isEnemyLaner = { pos -> pos == "BOTTOM" || pos == "ADC" || pos == "CARRY" },
)

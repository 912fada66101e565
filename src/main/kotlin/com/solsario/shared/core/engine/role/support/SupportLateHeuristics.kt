package com.solsario.shared.core.engine.role.support

import com.solsario.shared.core.engine.role.GamePhase
import com.solsario.shared.core.engine.role.LaneCrossMapHeuristics
import com.solsario.shared.core.i18n.StringsProvider

/**
 * SupportLateHeuristics — MID+LATE lane rules for the support role,
 * matching the "UTILITY" position.
 */
class SupportLateHeuristics(strings: StringsProvider, processedEventIds: MutableSet<Int>) :
    LaneCrossMapHeuristics(strings, processedEventIds, "supp", setOf(GamePhase.MID, GamePhase.LATE), { it == "UTILITY" })

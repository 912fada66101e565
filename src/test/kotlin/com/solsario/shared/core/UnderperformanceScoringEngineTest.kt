package com.solsario.shared.core

import com.solsario.shared.core.engine.PlayerPerformanceSnapshot
import com.solsario.shared.core.engine.UnderperformanceScoringEngine
import com.solsario.shared.core.engine.role.EloLevel
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class UnderperformanceScoringEngineTest {
    /** A Gold top laner at 10 minutes, even with the lane opponent but for the CS both have. */
    private fun scoreWithCs(cs: Int) = UnderperformanceScoringEngine().evaluate(
        PlayerPerformanceSnapshot(600.0, 2, 0, 2, cs, 9, 2, 0, 2, cs, 9, "TOP", EloLevel.MID),
    ).compositeScore

    @Test
    fun `a metric just below its threshold scores little, one far below scores its full weight`() {
        // At 600 s both players have 44 CS, just under the threshold for this role and elo, so the
        // score stays under 1.
        assertTrue(scoreWithCs(44) < 1.0)
        // 20 CS is far below the threshold, so the CS metric adds its whole weight of 15.
        assertEquals(15.0, scoreWithCs(20))
    }
}

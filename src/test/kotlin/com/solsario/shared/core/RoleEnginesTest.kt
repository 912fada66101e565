/*
 * Unit tests of the role engines picked by RoleEngineSelector from a core Koin. Each engine
 * evaluates a snapshot against the previous one (null for none) and an empty bulletin, and returns
 * advices identified by id. The tests check each role's own advice, the one-shot level 6
 * announcement cleared by reset, the gold back threshold and its cooldown, and the call to defend
 * an inhibitor after a turret falls.
 */
package com.solsario.shared.core

import com.solsario.shared.core.engine.role.RoleEngineSelector
import com.solsario.shared.datamodels.riot.EventDto
import com.solsario.shared.datamodels.riot.PatchBulletinDto
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class RoleEnginesTest {
    private val selector = coreKoin().get<RoleEngineSelector>()

    /**
     * Every snapshot here is at level 9; only time, position and gold vary.
     */
    private fun adviceIds(role: String, position: String, gameTime: Double, gold: Double = 500.0) =
        selector.select(role).evaluate(game(gameTime, position, level = 9, gold = gold), null, PatchBulletinDto()).map { it.id }

    @Test
    fun `each role engine gives its own advice for its snapshot`() {
        // Selector names differ from positions: "JG", "ADC" and "SUPPORT", and both "MIDDLE" and
        // "MID" pick the mid engine.
        assertContains(adviceIds("TOP", "TOP", 1700.0), "top_group_or_split")
        assertContains(adviceIds("JG", "JUNGLE", 1000.0), "jg_herald_priority")
        assertContains(adviceIds("MIDDLE", "MIDDLE", 1000.0), "mid_herald_rotation")
        assertContains(adviceIds("ADC", "BOTTOM", 1000.0), "bot_wave_crash")
        assertContains(adviceIds("SUPPORT", "UTILITY", 400.0), "supp_warding")
    }

    @Test
    fun `level 6 spike is announced once at level 5 and again only after a reset`() {
        val engine = selector.select("MID")
        val atFive = game(120.0, "MIDDLE", level = 5)
        // single requires exactly one mid_level6 advice in the first evaluation.
        val first = engine.evaluate(atFive, null, PatchBulletinDto()).single { it.id == "mid_level6" }
        assertEquals("SPIKE_LEVEL_6", first.cacheTrigger)
        // With the same snapshot as the previous one, the announcement is not repeated.
        assertTrue(engine.evaluate(atFive, atFive, PatchBulletinDto()).none { it.id == "mid_level6" })
        // reset clears what the engine remembers, so the announcement fires again.
        engine.reset()
        assertContains(engine.evaluate(atFive, null, PatchBulletinDto()).map { it.id }, "mid_level6")
    }

    @Test
    fun `gold back is suggested from the role's threshold and then waits its cooldown`() {
        // At 1400 gold there is no gold back and at 1600 there is, so the TOP threshold lies
        // between them.
        assertTrue(adviceIds("TOP", "TOP", 300.0, gold = 1400.0).none { it == "top_gold_back" })
        val engine = selector.select("TOP")
        val rich = game(300.0, "TOP", level = 9, gold = 1600.0)
        assertContains(engine.evaluate(rich, null, PatchBulletinDto()).map { it.id }, "top_gold_back")
        // Ten seconds later, with the rich snapshot as previous, the cooldown holds the advice
        // back.
        assertTrue(engine.evaluate(rich.copy(gameData = rich.gameData?.copy(gameTime = 310.0)), rich, PatchBulletinDto()).none { it.id == "top_gold_back" })
    }

    @Test
    fun `a fresh loss of our inhibitor turret, to minions too, asks to defend, a taken or old one does not`() {
        val engine = selector.select("TOP").apply { reset() } // one engine for the whole JVM: coreModule keeps its singles
        // Each call evaluates a snapshot at 1600 s and level 16 holding one turret kill by a
        // minion.
        fun afterTurret(turretId: String, at: Double) = engine.evaluate(game(1600.0, "TOP", level = 16, events = listOf(
            EventDto(eventID = 40, eventName = "TurretKilled", eventTime = at, turretId = turretId, killerName = "Minion_T200L1S15N0042"),
        )), null, PatchBulletinDto()).map { it.id }
        // The same turret position on the other team does not ask for defence.
        assertTrue("top_defend_inhib" !in afterTurret("Turret_T2_L_03_A", 1590.0))
        // A kill at 1000 s is 600 s old at 1600 s, too old to act on.
        assertTrue("top_defend_inhib" !in afterTurret("Turret_T1_L_03_A", 1000.0))
        // A kill 10 s before, even by a minion, asks to defend the inhibitor.
        assertContains(afterTurret("Turret_T1_L_03_A", 1590.0), "top_defend_inhib")
        // Reset at the end so the next test does not inherit this engine's memory.
        engine.reset()
    }
}

/*
 * Tests MatchMonitorUseCase by collecting its whole flow. Each test scripts the polls, the flow
 * runs until the scripted client refuses and the match ends, and toList gathers every emitted
 * MatchState. The recording backend, sessions and voice then show which stream requests, sessions
 * and speech the run produced.
 */
package com.solsario.shared.core

import com.solsario.shared.core.usecase.MatchMonitorUseCase
import com.solsario.shared.core.usecase.MatchState
import com.solsario.shared.core.usecase.QuotaState
import com.solsario.shared.datamodels.riot.EventDto
import com.solsario.shared.datamodels.riot.LiveClientDataDto
import com.solsario.shared.datamodels.riot.PlayerScoresDto
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.test.runTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class MatchMonitorUseCaseTest {
    private val backend = RecordingBackend()
    private val sessions = RecordingSessions()
    private val voice = RecordingVoice()

    /** Each poll answers with a game, or with a refused connection for null. */
    private fun useCase(vararg polls: LiveClientDataDto?, region: String = "LA1") =
        coreKoin(ScriptedLiveClient(polls.map { it?.let { Result.success(it) } ?: Result.failure(Exception("Connection refused")) }), backend, sessions, voice, FixedRegion(region)).get<MatchMonitorUseCase>()

    @Test
    fun `a match goes from searching to active with session, strategy and speech, then ends`() = runTest {
        // The first poll fails, so the flow begins in Searching before three active polls.
        val monitor = useCase(
            null,
            game(60.0, "TOP", level = 7),
            game(62.0, "TOP", level = 7),
            game(64.0, "TOP", level = 7),
        )
        // toList returns only because the flow completes after the scripted polls run out.
        val states = monitor().toList()

        assertIs<MatchState.Searching>(states.first())
        assertIs<MatchState.MatchEnded>(states.last())
        val active = states.filterIsInstance<MatchState.Active>()
        assertTrue(active.isNotEmpty())
        assertEquals(listOf("TOP|Lumen#LAN|LA1|en"), sessions.opened)
        assertEquals(listOf("session-1"), sessions.closed)
        // Three active polls produce exactly one streamed request.
        val request = backend.streamed.single()
        assertEquals("TOP", request.userRole)
        assertEquals("Garen", request.userChampionName)
        // Darius is the CHAOS player in TOP, matched against the viewer's Garen.
        assertEquals("Darius", request.enemyChampionsByPosition["TOP"])
        assertEquals("English", request.outputLanguage)
        assertContains(voice.spoken, "Plan ready")
        assertEquals("Push top", active.last().macroStrategy?.strategicPlan)
        // 660 s is 600000 ms plus the 60000 ms that FixedCoaching adds on end; 1800 s is the
        // 1800000 ms cap.
        assertEquals(QuotaState(660, 1800), monitor.quotaState.value)
    }

    @Test
    fun `a region outside Latin America is refused before the game is polled`() = runTest {
        // EUW1 yields a single UnsupportedRegion state and no session, though a game was scripted.
        val states = useCase(game(60.0), region = "EUW1")().toList()
        assertEquals(listOf<MatchState>(MatchState.UnsupportedRegion("EUW1", "Europe West")), states)
        assertTrue(sessions.opened.isEmpty())
    }

    @Test
    fun `a poor game at the 12 minute checkpoint asks the coach for recovery`() = runTest {
        // 750 s is past 12 minutes; the viewer is 0/7/1 with 40 creep score against a level 10
        // laner at 7/0 with 110.
        val feeding = game(750.0, "MIDDLE", level = 7,
            me = { it.copy(scores = PlayerScoresDto(kills = 0, deaths = 7, assists = 1, creepScore = 40)) },
            enemyLaner = { it.copy(level = 10, scores = PlayerScoresDto(kills = 7, deaths = 0, creepScore = 110)) })
        useCase(feeding, feeding).invoke().toList()
        val request = backend.streamed.first()
        assertTrue(request.recoveryMode)
        assertTrue(request.worstMetrics.isNotEmpty())
    }

    @Test
    fun `objective events are batched into one reactive request after the debounce window`() = runTest {
        val dragon = listOf(EventDto(eventID = 7, eventName = "DragonKill", eventTime = 305.0, dragonType = "Fire"))
        // Polls at 300, 302, 306, 320 and 380 s; the dragon first shows at 306 s and appears again
        // in the two later polls.
        useCase(
            game(300.0, "BOTTOM", level = 7),
            game(302.0, "BOTTOM", level = 7),
            game(306.0, "BOTTOM", level = 7, events = dragon),
            game(320.0, "BOTTOM", level = 7, events = dragon),
            game(380.0, "BOTTOM", level = 7, events = dragon),
        ).invoke().toList()
        // Two requests: the first, with no triggers, and one reactive request for the dragon, not
        // one per poll that sees it.
        assertEquals(2, backend.streamed.size)
        assertTrue(backend.streamed[0].triggerEvents.isEmpty())
        // The label says 306s although eventTime is 305.0, so it carries the game time of the poll
        // that first saw the event.
        assertEquals(listOf("MAJOR_OBJECTIVE_LOST (dragon) at 306s"), backend.streamed[1].triggerEvents)
    }
}

/*
 * End-to-end tests of MatchOverlayViewModel driven only by intents. Each test builds FakeHosts,
 * queues scripted game polls, starts the program's Koin with the real strings and the fakes,
 * dispatches intents and waits on uiState for the state it expects. The path runs from the beta
 * check through StartCoaching to an active match with role advices and a streamed macro strategy,
 * then either StopCoaching or the end of the polls, which ends the match and asks for a rating.
 * Assertions also read what FakeHosts recorded: paths called, words spoken and feedback bodies.
 */
package com.solsario.app

import com.solsario.app.di.initKoin
import com.solsario.app.i18n.loadAllStrings
import com.solsario.app.viewmodel.BetaCheckState
import com.solsario.app.viewmodel.MatchOverlayIntent
import com.solsario.app.viewmodel.MatchOverlayViewModel
import com.solsario.shared.core.config.AppConfig
import com.solsario.shared.core.config.Environment
import com.solsario.shared.core.config.Language
import com.solsario.shared.core.config.LanguageConfig
import com.solsario.shared.core.game
import com.solsario.shared.core.i18n.StringsProvider
import com.solsario.shared.core.usecase.MatchState
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.koin.core.Koin
import org.koin.core.context.loadKoinModules
import org.koin.core.context.stopKoin
import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class MatchOverlayViewModelTest : ProgramTest() {
    /** The program's Koin, with [hosts] answering for the game, the League client and the backend. */
    private fun start(hosts: FakeHosts): Pair<Koin, MatchOverlayViewModel> {
        // Real strings under the en-US locale set by ProgramTest, so the asserted advice texts are
        // English.
        val strings = runBlocking { loadAllStrings() }.toMutableMap()
        val koin = initKoin(LanguageConfig(Language.ENGLISH), strings, AppConfig(Environment.PROD), "v1.0.0").koin
        loadKoinModules(hosts.module)
        // The Pair's declared type lets get infer MatchOverlayViewModel.
        return koin to koin.get()
    }

    /** Starts coaching behind an approved beta check and waits for the match to be active. */
    private suspend fun coach(hosts: FakeHosts, viewModel: MatchOverlayViewModel) {
        // Coaching is started only after the beta check has approved.
        viewModel.uiState.awaitFirst { it.betaCheckState is BetaCheckState.Approved }
        viewModel.dispatch(MatchOverlayIntent.StartCoaching)
        // Checked right after dispatch, so StartCoaching must set coachingActive before any
        // suspension.
        assertTrue(viewModel.uiState.value.coachingActive)
        // The macro strategy comes from the complete event of the mocked advice stream.
        viewModel.uiState.awaitFirst { (it.matchState as? MatchState.Active)?.macroStrategy != null }
    }

    @Test
    fun `starting coaching follows the game to an active match with advices`() = runBlocking {
        val hosts = FakeHosts()
        // One poll at 0 s and level 1, then three at 120, 122 and 124 s at level 5 with 1700 gold;
        // level 5 sets off the level 6 announcement and 1700 gold is above the TOP gold back
        // threshold.
        hosts.games += game(0.0, "TOP", level = 1)
        repeat(3) { hosts.games += game(120.0 + it * 2, "TOP", level = 5, gold = 1700.0) }
        val (_, viewModel) = start(hosts)
        viewModel.uiState.awaitFirst { it.betaCheckState is BetaCheckState.Approved }
        viewModel.dispatch(MatchOverlayIntent.StartCoaching)
        val active = viewModel.uiState.awaitFirst { (it.matchState as? MatchState.Active)?.roleAdvices?.isNotEmpty() == true }
        val advices = (active.matchState as MatchState.Active).roleAdvices.map { it.message }
        // The message is the real English string with 1700 filled in.
        assertContains(advices, "You have 1700 gold: recall and spend it")
        val strategy = viewModel.uiState.awaitFirst { (it.matchState as? MatchState.Active)?.macroStrategy != null }
        assertEquals("Push top", (strategy.matchState as MatchState.Active).macroStrategy?.strategicPlan)
        assertContains(hosts.spoken, "Level 6 is close: play around your ultimate")
        assertContains(hosts.calls, "/v1/match/session/open")
    }

    @Test
    fun `stopping coaching returns to the lobby with today's coaching time`() = runBlocking {
        val hosts = FakeHosts()
        // Ten polls, from 300 to 318 s, keep the match running while the test stops coaching.
        repeat(10) { hosts.games += game(300.0 + it * 2, "MIDDLE", level = 7) }
        val (_, viewModel) = start(hosts)
        coach(hosts, viewModel)
        // 300 s is the 300000 ms that the coaching start answer reports.
        viewModel.uiState.awaitFirst { it.dailyAccumulatedSec == 300 }
        viewModel.dispatch(MatchOverlayIntent.StopCoaching)
        val lobby = viewModel.uiState.awaitFirst { it.matchState == MatchState.Lobby }
        assertEquals(false, lobby.coachingActive)
        // 1800 s is the 1800000 ms cap.
        assertEquals(1800, lobby.dailyCapSec)
    }

    @Test
    fun `the end of a match asks for a rating, sent with the role and phase`() = runBlocking {
        val hosts = FakeHosts()
        // Only two polls, so the third is refused and the match ends on its own.
        repeat(2) { hosts.games += game(600.0 + it * 2, "TOP", level = 9) }
        val (_, viewModel) = start(hosts)
        coach(hosts, viewModel)
        val ended = viewModel.uiState.awaitFirst { it.matchEnded }
        assertEquals(MatchState.Lobby, ended.matchState)
        // After the match ends, the coaching end answer raises the total to 420 s.
        assertEquals(420, viewModel.uiState.awaitFirst { it.dailyAccumulatedSec == 420 }.dailyAccumulatedSec)
        viewModel.dispatch(MatchOverlayIntent.UpdateFeedbackText("More jungle tips"))
        viewModel.dispatch(MatchOverlayIntent.RateSession(1))
        // Rating marks the session rated and clears matchEnded without suspending.
        assertTrue(viewModel.uiState.value.sessionRated && !viewModel.uiState.value.matchEnded)
        // Feedback is sent asynchronously, so this polls for up to 100 × 50 ms = 5 s.
        repeat(100) { if (hosts.feedback.isEmpty()) delay(50) }
        val sent = hosts.feedback.single()
        // The role is sent in lower case ("top") though the position is "TOP"; at 600 s the phase
        // is sent as "early".
        listOf("\"rating\":1", "\"userRole\":\"top\"", "\"gamePhase\":\"early\"", "\"freeText\":\"More jungle tips\"").forEach { assertContains(sent, it) }
    }

    @Test
    fun `a language change reloads the strings and the coach's language`() = runBlocking {
        val (koin, viewModel) = start(FakeHosts())
        // The locale changes before the intent because the strings reload from the default locale.
        Locale.setDefault(Locale.forLanguageTag("es-MX"))
        viewModel.dispatch(MatchOverlayIntent.ChangeLanguage(Language.SPANISH))
        viewModel.uiState.awaitFirst { it.language == Language.SPANISH }
        assertEquals("Iniciar coaching", koin.get<StringsProvider>()["lobby_start_coaching"])
        assertEquals("es", koin.get<LanguageConfig>().languageCode)
    }

    @Test
    fun `the beta check approves, denies with its reason, or asks for the League client`() = runBlocking {
        val (_, approved) = start(FakeHosts(betaApproved = true))
        assertEquals(BetaCheckState.Approved("Lumen"), approved.uiState.awaitFirst { it.betaCheckState != BetaCheckState.Loading }.betaCheckState)
        // Each start calls initKoin on the global context, so the previous Koin must be stopped
        // before the next start.
        stopKoin()
        val (_, denied) = start(FakeHosts(betaApproved = false))
        assertEquals(BetaCheckState.Denied("closed beta"), denied.uiState.awaitFirst { it.betaCheckState != BetaCheckState.Loading }.betaCheckState)
        stopKoin()
        // No lockfile is written, so the check cannot find the League client.
        val (_, noClient) = start(FakeHosts(leagueClientRunning = false))
        assertEquals(BetaCheckState.NoLeagueClient, noClient.uiState.awaitFirst { it.betaCheckState != BetaCheckState.Loading }.betaCheckState)
    }
}

/*
 * Start-up smoke tests of the app. The first boots the program's Koin with FakeHosts' clients
 * swapped in, resolves the view model, strings provider and update orchestrator, and waits for an
 * approved beta check. The second collects every String constant on Strings by reflection and
 * checks that each one loads under an English and a Spanish default locale.
 */
package com.solsario.app

import com.solsario.app.di.initKoin
import com.solsario.app.i18n.Strings
import com.solsario.app.i18n.loadAllStrings
import com.solsario.app.viewmodel.MatchOverlayViewModel
import com.solsario.shared.core.config.AppConfig
import com.solsario.shared.core.config.Environment
import com.solsario.shared.core.config.Language
import com.solsario.shared.core.config.LanguageConfig
import com.solsario.shared.core.i18n.StringsProvider
import com.solsario.shared.core.update.UpdateOrchestrator
import kotlinx.coroutines.runBlocking
import org.koin.core.context.loadKoinModules
import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class AppStartTest : ProgramTest() {
    @Test
    fun `initKoin binds everything the view model needs`() = runBlocking {
        val hosts = FakeHosts()
        val koin = initKoin(LanguageConfig(Language.ENGLISH), mutableMapOf("lobby_title" to "Punch"), AppConfig(Environment.PROD), "v1.0.0").koin
        // The fakes load after initKoin and before any get, so the view model resolves the mock
        // engine's clients and not the program's.
        loadKoinModules(hosts.module)
        val viewModel = koin.get<MatchOverlayViewModel>()
        assertEquals("Punch", koin.get<StringsProvider>()["lobby_title"])
        koin.get<UpdateOrchestrator>()
        // Approval can only arrive after the view model has read the lockfile and reached the
        // mocked region, summoner and beta check paths, so this wait proves the wiring end to end.
        viewModel.uiState.awaitFirst { it.betaCheckState is com.solsario.app.viewmodel.BetaCheckState.Approved }
        // awaitFirst returns a value, so this Unit makes runBlocking, and so the test method,
        // return Unit.
        Unit
    }

    @Test
    fun `every string the code names loads in English and in Spanish`() = runBlocking {
        // The keys are Strings' static String fields read with get(null); the filter on field type
        // drops every field of any other type.
        val keys = Strings::class.java.declaredFields.filter { it.type == String::class.java }.map { it.get(null) as String }
        assertTrue(keys.size > 100)
        for ((tag, start) in listOf("en-US" to "Start coaching", "es-MX" to "Iniciar coaching")) {
            // loadAllStrings takes no language, so the default locale picks the strings it loads;
            // ProgramTest puts the locale back afterwards.
            Locale.setDefault(Locale.forLanguageTag(tag))
            val strings = loadAllStrings()
            assertEquals(emptyList(), keys.filterNot { it in strings })
            assertEquals(start, strings["lobby_start_coaching"])
        }
    }
}

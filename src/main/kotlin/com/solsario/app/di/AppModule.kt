/*
 * Wires the desktop app's Koin graph: two Ktor HTTP clients told apart by qualifiers, the chosen
 * language and config, and voice and update implementations picked by an os.name check made once.
 * initKoin starts Koin with this module listed ahead of the shared core and data modules.
 * MatchOverlayViewModel and UpdateOrchestrator are built from whatever the three modules bind for
 * their constructor types.
 */
package com.solsario.app.di

import com.solsario.app.i18n.ResourceStringsProvider
import com.solsario.app.viewmodel.MatchOverlayViewModel
import com.solsario.shared.core.config.AppConfig
import com.solsario.shared.core.config.LanguageConfig
import com.solsario.shared.core.di.coreModule
import com.solsario.shared.core.i18n.StringsProvider
import com.solsario.shared.core.region.RiotRegionDetector
import com.solsario.shared.core.update.PlatformUpdateInstaller
import com.solsario.shared.core.update.UpdateOrchestrator
import com.solsario.shared.core.update.UpdatePersistence
import com.solsario.shared.core.voice.VoiceManager
import com.solsario.shared.data.di.dataModule
import com.solsario.shared.data.region.RiotRegionDetectorImpl
import com.solsario.shared.data.update.MacUpdateInstaller
import com.solsario.shared.data.update.UpdatePersistenceImpl
import com.solsario.shared.data.update.WindowsUpdateInstaller
import com.solsario.shared.data.voice.MacVoiceManager
import com.solsario.shared.data.voice.WindowsSapiVoiceManager
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import org.koin.core.KoinApplication
import org.koin.core.context.startKoin
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/**
 * Evaluated once. Any os.name containing "win" picks the Windows voice and update classes; every
 * other system gets the macOS ones.
 */
private val isWindows = System.getProperty("os.name").lowercase().contains("win")

/** JSON of the game, the League client and the backend: keys the program does not model are skipped. */
val punchJson = Json { ignoreUnknownKeys = true }

/**
 * The game's Live Client (127.0.0.1:2999) and the League client answer over HTTPS with
 * self-signed certificates on this machine: this client accepts them.
 */
fun riotHttpClient(engine: HttpClientEngine = CIO.create { https { trustManager = TrustLocalCertificates } }) =
    HttpClient(engine) {
        install(ContentNegotiation) { json(punchJson) }
    }

/** Client of Punch's backend; calls set their own timeouts. */
fun backendHttpClient(engine: HttpClientEngine = CIO.create()) = HttpClient(engine) {
    install(ContentNegotiation) { json(punchJson) }
    // Installed without defaults, so timeouts stay unlimited for any call that does not set one.
    install(HttpTimeout)
}

private object TrustLocalCertificates : X509TrustManager {
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}

/** What the app binds for the core and data modules. */
fun appModule(languageConfig: LanguageConfig, strings: MutableMap<String, String>, appConfig: AppConfig, version: String): Module = module {
    // Each single is built on its first request and reused for the life of the Koin context.
    single<StringsProvider> { ResourceStringsProvider(strings) }
    single { languageConfig }
    single { appConfig }
    // Lookups must use exactly these names with get(named(...)); an unqualified HttpClient lookup
    // finds neither client.
    single(named("RiotClient")) { riotHttpClient() }
    single(named("BackendClient")) { backendHttpClient() }
    // A String bound by name, so it cannot clash with other String definitions.
    single(named("backendBaseUrl")) { appConfig.backendBaseUrl }
    single<VoiceManager> { if (isWindows) WindowsSapiVoiceManager(get()) else MacVoiceManager(get()) }
    single<RiotRegionDetector> { RiotRegionDetectorImpl(get(named("RiotClient"))) }
    single<UpdatePersistence> { UpdatePersistenceImpl() }
    single<PlatformUpdateInstaller> {
        if (isWindows) WindowsUpdateInstaller(get(named("BackendClient"))) else MacUpdateInstaller(get(named("BackendClient")))
    }
    // Plain get() calls resolve by parameter type, so each constructor type must be bound in one
    // of the three modules, or creation fails when the singleton is first requested.
    single { UpdateOrchestrator(get(), get(), get(), version) }
    single { MatchOverlayViewModel(get(), get(), get(), get(), get(), get(), get()) }
}

/**
 * Starts Koin with the program's modules: the app's bindings, core and data.
 */
fun initKoin(languageConfig: LanguageConfig, strings: MutableMap<String, String>, appConfig: AppConfig, version: String): KoinApplication =
    startKoin {
        // startKoin also sets the global context, so a second initKoin call in the same process
        // throws.
        modules(appModule(languageConfig, strings, appConfig, version), coreModule, dataModule)
    }

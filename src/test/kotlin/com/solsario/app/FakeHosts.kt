package com.solsario.app

import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import com.solsario.app.di.backendHttpClient
import com.solsario.app.di.riotHttpClient
import com.solsario.shared.core.voice.VoiceManager
import com.solsario.shared.datamodels.riot.LiveClientDataDto
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.serialization.json.Json
import org.koin.core.context.stopKoin
import org.koin.core.qualifier.named
import org.koin.dsl.module
import java.io.File
import java.nio.file.Files
import java.util.Locale
import kotlin.test.AfterTest
import kotlin.test.BeforeTest

/**
 * The hosts the program talks to, answered in memory: the game (scripted polls), the League client
 * (through a lockfile in a temporary home), the backend and Data Dragon, and a voice that records.
 */
class FakeHosts(var betaApproved: Boolean = true, leagueClientRunning: Boolean = true) {
    /**
     * A new directory per instance, so a lockfile written for one FakeHosts never shows up for the
     * next.
     */
    val home: File = Files.createTempDirectory("punch-home").toFile()
    /**
     * Each allgamedata poll takes the head of this queue; once it is empty, polls fail as a
     * refused connection.
     */
    val games = ArrayDeque<LiveClientDataDto>()
    /**
     * Every request path in arrival order, duplicates kept.
     */
    val calls = mutableListOf<String>()
    /**
     * Raw request bodies sent to the feedback path, for assertions on the JSON the app posts.
     */
    val feedback = mutableListOf<String>()
    val spoken = mutableListOf<String>()

    init {
        Logger.setMinSeverity(Severity.Warn)
        // Set before the program starts, so any lookup under user.home lands in this temporary
        // directory.
        System.setProperty("user.home", home.path)
        if (leagueClientRunning) {
            // Without this lockfile the beta check ends in NoLeagueClient, as the last
            // MatchOverlayViewModelTest case checks.
            File(home, "Documents/League of Legends").apply { mkdirs() }.resolve("lockfile").writeText("LeagueClient:1:50123:pw:https")
        }
    }

    /**
     * Every JSON answer carries the application/json content type; status defaults to 200.
     */
    private fun MockRequestHandleScope.json(body: String, status: HttpStatusCode = HttpStatusCode.OK) =
        respond(body, status, headersOf(HttpHeaders.ContentType, "application/json"))

    /**
     * One engine serves both clients; routing looks only at the encoded path, so host, method and
     * query make no difference.
     */
    private val engine = MockEngine { req ->
        val path = req.url.encodedPath
        // Recorded before routing, so refused polls and unknown paths still show up in calls.
        calls += path
        when {
            path == "/liveclientdata/allgamedata" -> games.removeFirstOrNull()
                ?.let { json(Json.encodeToString(LiveClientDataDto.serializer(), it)) }
                ?: throw java.net.ConnectException("Connection refused")
            path == "/riotclient/region" -> json("\"LA1\"")
            path == "/lol-summoner/v1/current-summoner" -> json("""{"gameName": "Lumen"}""")
            // betaApproved is a var read at request time, so its current value decides each
            // answer.
            path == "/v1/beta/check" -> json("""{"approved": $betaApproved, "reason": "closed beta"}""")
            // when checks branches in order, so the open path must come before the session prefix
            // below, which answers heartbeats and other session calls.
            path == "/v1/match/session/open" -> json("""{"sessionId": "s-1", "elo": "GOLD"}""")
            path.startsWith("/v1/match/session/") -> json("""{"status": "ok"}""")
            // 300000 ms and 1800000 ms surface in the tests as 300 s used and an 1800 s cap.
            path == "/v1/coaching/start" -> json("""{"dailyAccumulatedMs": 300000, "dailyCapMs": 1800000}""")
            // Ending reports 420000 ms, so the tests wait for 420 s after the match ends.
            path == "/v1/coaching/end" -> json("""{"dailyAccumulatedMs": 420000, "dailyCapMs": 1800000}""")
            // Two server-sent events, each closed by a blank line: voice_ready with the spoken
            // summary, then complete with the plan whose "Push top" the tests assert.
            path == "/v1/match/advice/stream" -> respond(
                "event: voice_ready\ndata: Plan ready\n\nevent: complete\ndata: {\"strategic_plan\": \"Push top\", \"build_plan\": [{\"step\": 1, \"item\": \"Trinity Force\", \"itemId\": 3078}]}\n\n",
                headers = headersOf(HttpHeaders.ContentType, "text/event-stream"),
            )
            // The body is read and kept after the empty answer is built.
            path == "/v1/match/feedback" -> json("{}").also { feedback += String(req.body.toByteArray()) }
            path == "/api/versions.json" -> json("""["15.24.1"]""")
            else -> json("{}", HttpStatusCode.NotFound)
        }
    }

    /** Replaces the program's clients and voice; everything else stays as the program binds it. */
    val module = module {
        // Same qualifiers as the program's clients, so these definitions replace them once the
        // module is loaded after initKoin.
        single(named("RiotClient")) { riotHttpClient(engine) }
        single(named("BackendClient")) { backendHttpClient(engine) }
        single<VoiceManager> {
            object : VoiceManager {
                /**
                 * Speech is only recorded, never played.
                 */
                override fun speak(message: String) {
                    spoken += message
                }
            }
        }
    }
}

/** Waits (up to 20 s) for the first value that matches. */
suspend fun <T> StateFlow<T>.awaitFirst(predicate: (T) -> Boolean): T = withTimeout(20_000) { first(predicate) }

/** Tests that start the program's Koin: view models on a main dispatcher, English, and home, locale and Koin put back after. */
abstract class ProgramTest {
    /**
     * Captured when the test instance is created, before any FakeHosts in the test moves
     * user.home.
     */
    private val home = System.getProperty("user.home")
    private val locale = Locale.getDefault()

    @BeforeTest
    fun main() {
        // View models run on Dispatchers.Main, which has no JVM default without a test override.
        Dispatchers.setMain(Dispatchers.Default)
        // loadAllStrings follows the default locale, so English strings are the baseline for every
        // test.
        Locale.setDefault(Locale.forLanguageTag("en-US"))
    }

    @AfterTest
    fun restore() {
        // Koin is stopped first so the next test's initKoin starts from an empty global context.
        stopKoin()
        Dispatchers.resetMain()
        System.setProperty("user.home", home)
        Locale.setDefault(locale)
    }
}

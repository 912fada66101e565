/*
 * Runs the program's data clients and repositories against a mocked HTTP engine and checks both
 * the requests they send and how they read the answers. Every client is built with
 * backendHttpClient, so the program's own client setup does the JSON and SSE handling, while a
 * per-test handler chooses each response. The handler records every request's method, path, query
 * and body. Tests then compare these recordings with the expected call order, including fallback
 * and retry requests.
 */
package com.solsario.shared.data

import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import com.solsario.app.di.backendHttpClient
import com.solsario.shared.core.config.Language
import com.solsario.shared.data.client.BackendAdviceClientImpl
import com.solsario.shared.data.client.MatchSessionClientImpl
import com.solsario.shared.data.region.RiotRegionDetectorImpl
import com.solsario.shared.data.repository.CoachingRepositoryImpl
import com.solsario.shared.data.repository.LiveClientRepositoryImpl
import com.solsario.shared.data.update.DesktopUpdateRepositoryImpl
import com.solsario.shared.data.update.UpdateDownloadUtil
import com.solsario.shared.data.update.WindowsUpdateInstaller
import com.solsario.shared.datamodels.advice.AdviceRequestDto
import com.solsario.shared.datamodels.advice.CoachStreamEvent
import com.solsario.shared.datamodels.advice.PreemptiveAdvice
import com.solsario.shared.datamodels.coaching.CoachingEndResponse
import com.solsario.shared.datamodels.riot.LiveClientDataDto
import com.solsario.shared.datamodels.riot.PatchBulletinDto
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.test.runTest
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class DataClientsTest {
    init {
        // Hides log output below warnings, so the error paths these tests exercise do not flood
        // the output.
        Logger.setMinSeverity(Severity.Warn)
    }

    /**
     * JUnit makes a new instance for each test method, so these recordings start empty in every
     * test and hold only that test's requests, in the order they were sent.
     */
    private val seen = mutableListOf<String>()
    private val bodies = mutableListOf<String>()

    /** The program's backend client, whose answers come from [handler]. */
    private fun client(handler: suspend MockRequestHandleScope.(HttpRequestData) -> HttpResponseData) = backendHttpClient(MockEngine { req ->
        seen += "${req.method.value} ${req.url.encodedPath}${req.url.encodedQuery.takeIf { it.isNotEmpty() }?.let { "?$it" } ?: ""}"
        // Keeps the serialised body so that tests can look for the JSON fields the client wrote.
        bodies += String(req.body.toByteArray())
        handler(req)
    })

    /**
     * Sets the JSON content type, so the client decodes the body as JSON and not as plain text.
     */
    private fun MockRequestHandleScope.json(body: String, status: HttpStatusCode = HttpStatusCode.OK) =
        respond(body, status, headersOf(HttpHeaders.ContentType, "application/json"))

    private val request = AdviceRequestDto(userRole = "TOP", userElo = "GOLD", gameTime = 300.0, bulletin = PatchBulletinDto())

    @Test
    fun `live game data is read from the Live Client and a closed game is a failure`() = runTest {
        // Uses a saved Live Client page with six players, so the decoding runs on a realistic
        // payload.
        val page = javaClass.getResource("/allgamedata.json")!!.readText()
        val data = LiveClientRepositoryImpl(client { json(page) }).getLiveMatchData().getOrThrow()
        assertEquals(6, data.allPlayers.size)
        assertEquals("15.24.734.7485", data.gameData?.gameVersion)
        assertEquals(listOf("GET /liveclientdata/allgamedata"), seen)
        // An empty 404 stands for a game that has closed, and the call must return a failure
        // instead of throwing.
        assertTrue(LiveClientRepositoryImpl(client { json("", HttpStatusCode.NotFound) }).getLiveMatchData().isFailure)
    }

    @Test
    fun `the advice stream is parsed from server-sent events`() = runTest {
        // Each event type appears once. The token event is expected to yield nothing, and the
        // complete event spreads its JSON over two data lines, the first being a code-fence line.
        // The appended newline ends the last data line, which trimIndent would otherwise leave
        // open.
        val sse = """
            event: token
            data: Pu

            event: voice_ready
            data: Push top now

            event: final_tip
            data: Ward the river

            event: complete
            data: ```json
            data: {"strategic_plan": "Split top", "voice_summary": "Split", "full_build_order_ids": [3078]}

            event: error
            data: quota

            event: preemptive_cache
            data: [{"trigger": "DRAGON_SPAWN", "voiceSummary": "Dragon is up", "expiresAtGameTime": 900.0}]
        """.trimIndent() + "\n"
        val streaming = client { respond(sse, headers = headersOf(HttpHeaders.ContentType, "text/event-stream")) }
        val events = BackendAdviceClientImpl(streaming, "http://backend").generateAdviceStream(request).toList()
        assertEquals(
            listOf(
                CoachStreamEvent.VoiceReady("Push top now"),
                CoachStreamEvent.FinalTip("Ward the river"),
            ),
            events.take(2),
        )
        // Events 0 and 1 are voice and tip, so index 2 must be the complete event, parsed even
        // though a fence line comes before its JSON.
        assertEquals(listOf(3078), (events[2] as CoachStreamEvent.StrategyComplete).response.fullBuildOrderIds)
        assertEquals(CoachStreamEvent.StreamError("quota"), events[3])
        assertEquals(CoachStreamEvent.PreemptiveCacheUpdate(listOf(PreemptiveAdvice("DRAGON_SPAWN", "Dragon is up", 900.0))), events[4])
        assertEquals(listOf("POST /v1/match/advice/stream"), seen)
        assertContains(bodies.single(), "\"userRole\":\"TOP\"")

        // A collector that stops early is no backend failure: no fallback request, no error
        val first = BackendAdviceClientImpl(streaming, "http://backend").generateAdviceStream(request).first()
        assertEquals(CoachStreamEvent.VoiceReady("Push top now"), first)
        // Only a second stream request is added. Had stopping early counted as a failure, a POST
        // to /v1/match/advice would follow it.
        assertEquals(listOf("POST /v1/match/advice/stream", "POST /v1/match/advice/stream"), seen)
    }

    @Test
    fun `a failed stream falls back to one advice request, and a second call waits its cooldown`() = runTest {
        // Every stream request gets a 500, while the plain advice route answers with JSON that
        // carries an extra unknown key, which the decoder must tolerate.
        val advice = BackendAdviceClientImpl(client { req ->
            if (req.url.encodedPath.endsWith("/stream")) json("", HttpStatusCode.InternalServerError)
            else json("""{"strategic_plan": "Group mid", "voice_summary": "Group", "extra": 1}""")
        }, "http://backend")
        // A single failed stream is expected to cost exactly one fallback request, and the
        // fallback answer comes out as a voice event built from voice_summary and then a
        // StrategyComplete.
        val events = advice.generateAdviceStream(request).toList()
        assertEquals(listOf("POST /v1/match/advice/stream", "POST /v1/match/advice"), seen)
        assertEquals(CoachStreamEvent.VoiceReady("Group"), events[0])
        assertEquals("Group mid", (events[1] as CoachStreamEvent.StrategyComplete).response.strategicPlan)
        // While the cooldown is on, a new stream call is expected to yield a single StreamError
        // and no advice events; resetCooldown clears it.
        assertTrue(advice.isInCooldown())
        assertIs<CoachStreamEvent.StreamError>(advice.generateAdviceStream(request).toList().single())
        advice.resetCooldown()
        assertTrue(!advice.isInCooldown())
    }

    @Test
    fun `feedback carries the ratings and the context`() = runTest {
        BackendAdviceClientImpl(client { json("{}") }, "http://backend")
            .sendFeedback(1, "{}", "session-1", "TOP", "good", adviceRating = 1, gamePhase = "mid", freeText = "nice").getOrThrow()
        assertEquals(listOf("POST /v1/match/feedback"), seen)
        // Each named field must appear in the one recorded body, which shows the optional
        // arguments are serialised under these keys.
        listOf("\"rating\":1", "\"adviceRating\":1", "\"userRole\":\"TOP\"", "\"gamePhase\":\"mid\"", "\"freeText\":\"nice\"")
            .forEach { assertContains(bodies.single(), it) }
    }

    @Test
    fun `a session is opened, kept alive, and a heartbeat for an unknown session fails with 404`() = runTest {
        // Answers depend on the path. Open returns a session, heartbeats for s-9 succeed, and
        // anything else gets a 404 with a JSON error body.
        val sessions = MatchSessionClientImpl(client { req ->
            when {
                req.url.encodedPath.endsWith("/open") -> json("""{"sessionId": "s-9", "elo": "PLATINUM"}""")
                req.url.encodedPath.contains("/s-9/") -> json("""{"status": "ok"}""")
                else -> json("""{"error": "unknown"}""", HttpStatusCode.NotFound)
            }
        }, "http://backend")
        val opened = sessions.openSession("TOP", "Unranked", Language.SPANISH, "Lumen#LAN", "LA1", "es_MX").getOrThrow()
        assertEquals("s-9", opened.sessionId)
        assertEquals("PLATINUM", opened.elo)
        // Language.SPANISH is sent as a readable language name, not as the enum name or the es_MX
        // locale that is passed separately.
        assertContains(bodies[0], "\"outputLanguage\":\"Spanish (Latin America)\"")
        assertTrue(sessions.sendHeartbeat("s-9", LiveClientDataDto()).isSuccess)
        // The 404 has to appear inside the failure's message, which is how a caller can tell that
        // the server has lost the session.
        val lost = sessions.sendHeartbeat("s-1", LiveClientDataDto()).exceptionOrNull()!!
        assertContains(lost.message!!, "404")
        assertEquals(listOf("POST /v1/match/session/open", "POST /v1/match/session/s-9/heartbeat", "POST /v1/match/session/s-1/heartbeat"), seen)
    }

    @Test
    fun `beta access is asked with the summoner and the region`() = runTest {
        val answer = MatchSessionClientImpl(client { json("""{"approved": false, "reason": "waitlist"}""") }, "http://backend")
            .checkBetaAccess("Lumen", "la1").getOrThrow()
        assertEquals(false, answer.approved)
        assertEquals("waitlist", answer.reason)
        // The region argument goes out upper-cased as LA1, and both values travel in the query
        // string.
        assertEquals(listOf("GET /v1/beta/check?summoner=Lumen&region=LA1"), seen)
    }

    @Test
    fun `coaching start and end answer today's time against the cap`() = runTest {
        val coaching = CoachingRepositoryImpl(client { req ->
            if (req.url.encodedPath.endsWith("/start")) json("""{"dailyAccumulatedMs": 60000, "dailyCapMs": 1800000}""")
            else json("""{"dailyAccumulatedMs": 960000, "dailyCapMs": 1800000}""")
        }, "http://backend")
        // Start and end both decode into CoachingEndResponse, so the daily time and the cap come
        // back alike from either call.
        assertEquals(CoachingEndResponse(60_000, 1_800_000), coaching.startSession("s-9").getOrThrow())
        assertEquals(CoachingEndResponse(960_000, 1_800_000), coaching.endSession("s-9").getOrThrow())
        assertEquals(listOf("POST /v1/coaching/start", "POST /v1/coaching/end"), seen)
        // The end request's body holds only the match session id under the key matchSessionId.
        assertEquals("""{"matchSessionId":"s-9"}""", bodies[1])
    }

    @Test
    fun `region and summoner come from the League client named in the lockfile`() = runTest {
        // user.home points at an empty temp directory while the test runs and is restored in
        // finally, so the detector finds no lockfile until the test writes one.
        val home = Files.createTempDirectory("home").toFile()
        val previousHome = System.getProperty("user.home")
        System.setProperty("user.home", home.path)
        try {
            // With no lockfile present, region detection fails before any League client request
            // can be built.
            assertTrue(RiotRegionDetectorImpl(client { json("\"LA1\"") }).detectRegion().isFailure)
            // The colon-separated lockfile gives the port and password the detector must use,
            // which the handler checks as a riot Basic auth header and the request port.
            File(home, "Documents/League of Legends").apply { mkdirs() }.resolve("lockfile").writeText("LeagueClient:4242:51234:s3cret:https")
            var regionRoute = true
            // The region route can be switched off, so one detector can be seen falling back from
            // that route to the login session's token.
            val detector = RiotRegionDetectorImpl(client { req ->
                assertEquals("Basic " + Base64.getEncoder().encodeToString("riot:s3cret".toByteArray()), req.headers[HttpHeaders.Authorization])
                assertEquals(51234, req.url.port)
                when (req.url.encodedPath) {
                    "/riotclient/region" -> if (regionRoute) json("\"la2\"") else json("", HttpStatusCode.NotFound)
                    "/lol-login/v1/session" -> {
                        val payload = Base64.getUrlEncoder().encodeToString("""{"lol_region":[{"pid":"la1"}]}""".toByteArray())
                        json("""{"idToken": "h.$payload.s"}""")
                    }
                    else -> json("""{"gameName": "", "displayName": "Lumen"}""")
                }
            })
            // The region route answers la2 and is upper-cased to LA2. Once that route returns 404,
            // the region comes from lol_region in the base64url middle part of the idToken, giving
            // LA1.
            assertEquals("LA2", detector.detectRegion().getOrThrow())
            regionRoute = false
            assertEquals("LA1", detector.detectRegion().getOrThrow())
            // The gameName is empty here, so the summoner is expected to come from displayName.
            assertEquals("Lumen", detector.detectCurrentSummoner().getOrThrow())
        } finally {
            System.setProperty("user.home", previousHome)
        }
    }

    @Test
    fun `an update is found, and a download whose checksum does not match is refused`() = runTest {
        val file = "new build".toByteArray()
        // Lower-case hex SHA-256 of the served bytes, so the mac checksum matches the download
        // exactly.
        val sha = MessageDigest.getInstance("SHA-256").digest(file).joinToString("") { "%02x".format(it) }
        val http = client { req ->
            if (req.url.encodedPath == "/v1/desktop/version") json(
                """{"latest_version": "1.2.0", "download_url": {"mac": "http://backend/f.zip", "windows": "http://backend/f.exe"},
                   "checksum": {"mac": "$sha", "windows": "${"0".repeat(64)}"}, "release_notes": "Faster"}"""
            ) else respond(file, headers = headersOf(HttpHeaders.ContentLength, file.size.toString()))
        }
        val update = DesktopUpdateRepositoryImpl(http, "http://backend").checkVersion().getOrThrow()
        assertEquals("1.2.0", update.latestVersion)
        // The version JSON has no mandatory field, so the decoded value falls back to false.
        assertEquals(false, update.mandatory)

        val target = File.createTempFile("update", ".zip")
        val progress = mutableListOf<Float>()
        // Every non-version path serves the same bytes with a Content-Length, and the last
        // progress report is expected to be exactly 1.
        assertTrue(UpdateDownloadUtil.download(http, update.downloadUrl.mac, target, update.checksum.mac) { progress += it }.isSuccess)
        assertEquals(1f, progress.last())
        // The Windows checksum in the version answer differs from the served file's digest, so the
        // installer must refuse with a checksum-mismatch message.
        val refused = WindowsUpdateInstaller(http).downloadAndInstall(update) {}
        assertContains(refused.exceptionOrNull()!!.message!!, "Checksum mismatch")
    }
}

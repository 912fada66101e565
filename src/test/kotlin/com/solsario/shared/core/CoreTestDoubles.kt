/*
 * Test doubles for the core layer, a builder that joins them with coreModule, and a game snapshot
 * factory. coreKoin builds a Koin through koinApplication without starting the global context and
 * binds each double as a single, so the real use cases and engines from coreModule resolve them.
 * The doubles record what they receive (advice requests, opened and closed sessions, spoken
 * words), so tests can read back what the code under test did. game builds a ten-player
 * LiveClientDataDto seen by "Lumen#LAN", and any test can reshape the two players of the viewer's
 * lane.
 */
package com.solsario.shared.core

import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import com.solsario.shared.core.config.Language
import com.solsario.shared.core.config.LanguageConfig
import com.solsario.shared.core.di.coreModule
import com.solsario.shared.core.i18n.StringsProvider
import com.solsario.shared.core.region.RiotRegionDetector
import com.solsario.shared.core.repository.BackendAdviceClient
import com.solsario.shared.core.repository.CoachingRepository
import com.solsario.shared.core.repository.LiveClientRepository
import com.solsario.shared.core.repository.MatchSessionClient
import com.solsario.shared.core.repository.PatchBulletinRepository
import com.solsario.shared.core.voice.VoiceManager
import com.solsario.shared.datamodels.advice.AdviceRequestDto
import com.solsario.shared.datamodels.advice.BuildStepDto
import com.solsario.shared.datamodels.advice.CoachStreamEvent
import com.solsario.shared.datamodels.coaching.CoachingEndResponse
import com.solsario.shared.datamodels.coaching.CoachingQuotaResponse
import com.solsario.shared.datamodels.layerzero.LayerZeroResponse
import com.solsario.shared.datamodels.riot.ActivePlayerDto
import com.solsario.shared.datamodels.riot.EventDto
import com.solsario.shared.datamodels.riot.EventsDto
import com.solsario.shared.datamodels.riot.GameDataDto
import com.solsario.shared.datamodels.riot.LiveClientDataDto
import com.solsario.shared.datamodels.riot.PatchBulletinDto
import com.solsario.shared.datamodels.riot.PlayerDto
import com.solsario.shared.datamodels.riot.PlayerScoresDto
import com.solsario.shared.datamodels.session.BetaCheckResponse
import com.solsario.shared.datamodels.session.HeartbeatResponseDto
import com.solsario.shared.datamodels.session.SessionOpenResponseDto
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import org.koin.core.Koin
import org.koin.dsl.koinApplication
import org.koin.dsl.module

/** Strings shown as "key" or "key arg…", so tests can tell which rule spoke. */
object KeyStrings : StringsProvider {
    /**
     * Returns the key itself, so assertions compare keys instead of translated text.
     */
    override fun get(key: String) = key
    /**
     * Key and arguments joined with spaces: get("gold", 1700) gives "gold 1700".
     */
    override fun get(key: String, vararg args: Any) = (listOf(key) + args.map { it.toString() }).joinToString(" ")
}

/** The game: answers each poll with the next result, then refuses like a closed client. */
class ScriptedLiveClient(results: List<Result<LiveClientDataDto>>) : LiveClientRepository {
    /**
     * A private copy of the script; each poll removes its head.
     */
    private val queue = ArrayDeque(results)
    /**
     * Once the script runs out every poll fails, so a run with two results fails from the third
     * poll on.
     */
    override suspend fun getLiveMatchData() =
        queue.removeFirstOrNull() ?: Result.failure(Exception("Connection refused"))
}

class RecordingBackend : BackendAdviceClient {
    val requests = mutableListOf<AdviceRequestDto>()
    val streamed = mutableListOf<AdviceRequestDto>()
    val response = LayerZeroResponse(
        strategicPlan = "Push top",
        voiceSummary = "Plan ready",
        fullBuildOrder = listOf("Trinity Force"),
        fullBuildOrderIds = listOf(3078),
        buildPlan = listOf(BuildStepDto(1, "Trinity Force", 3078, 3333)),
    )
    /**
     * Never in cooldown, so every request the code makes reaches the recording lists.
     */
    override fun isInCooldown() = false
    override fun resetCooldown() {}
    override suspend fun generateAdvice(request: AdviceRequestDto): Result<LayerZeroResponse> {
        requests += request
        return Result.success(response)
    }
    /**
     * The request is recorded when this is called, not when the flow is collected; the flow then
     * emits VoiceReady and StrategyComplete in that order.
     */
    override fun generateAdviceStream(request: AdviceRequestDto): Flow<CoachStreamEvent> {
        streamed += request
        return flowOf(CoachStreamEvent.VoiceReady(response.voiceSummary), CoachStreamEvent.StrategyComplete(response))
    }
    /**
     * Feedback is accepted and dropped.
     */
    override suspend fun sendFeedback(
        rating: Int?, adviceJson: String, matchId: String, userRole: String, outcome: String,
        itemizationRating: Int?, adviceRating: Int?, gamePhase: String?, situationFingerprint: String?, freeText: String?,
    ) = Result.success(Unit)
}

class RecordingSessions : MatchSessionClient {
    /**
     * Each entry reads "role|riotId|region|languageCode", for example "TOP|Lumen#LAN|LA1|en".
     */
    val opened = mutableListOf<String>()
    val closed = mutableListOf<String>()
    override suspend fun openSession(role: String, elo: String, outputLanguage: Language, riotId: String?, region: String?, locale: String): Result<SessionOpenResponseDto> {
        opened += "$role|$riotId|$region|${outputLanguage.code}"
        return Result.success(SessionOpenResponseDto("session-1", "GOLD"))
    }
    override suspend fun sendHeartbeat(sessionId: String, snapshot: LiveClientDataDto) = Result.success(HeartbeatResponseDto())
    override suspend fun closeSession(sessionId: String): Result<Unit> {
        closed += sessionId
        return Result.success(Unit)
    }
    /**
     * Always answers not approved.
     */
    override suspend fun checkBetaAccess(summonerName: String, region: String) = Result.success(BetaCheckResponse(false))
}

/**
 * Start and quota report usedMs; end adds 60000 ms, so 600000 ms used becomes 660000 ms, seen in
 * the monitor test as 660 s.
 */
class FixedCoaching(private val usedMs: Long, private val capMs: Long) : CoachingRepository {
    override suspend fun startSession(matchSessionId: String) = Result.success(CoachingEndResponse(usedMs, capMs))
    override suspend fun endSession(matchSessionId: String) = Result.success(CoachingEndResponse(usedMs + 60_000, capMs))
    override suspend fun getQuota(puuid: String) = Result.success(CoachingQuotaResponse(usedMs, capMs))
}

class RecordingVoice : VoiceManager {
    val spoken = mutableListOf<String>()
    override fun speak(message: String) {
        spoken += message
    }
}

class FixedRegion(private val region: String) : RiotRegionDetector {
    override suspend fun detectRegion() = Result.success(region)
    /**
     * The summoner is always "Lumen", whatever the region.
     */
    override suspend fun detectCurrentSummoner() = Result.success("Lumen")
}

/** Koin as the program joins it: coreModule plus doubles for what the data and app parts bind. */
fun coreKoin(
    liveClient: LiveClientRepository = ScriptedLiveClient(emptyList()),
    backend: BackendAdviceClient = RecordingBackend(),
    sessions: MatchSessionClient = RecordingSessions(),
    voice: VoiceManager = RecordingVoice(),
    region: RiotRegionDetector = FixedRegion("LA1"),
    coaching: CoachingRepository = FixedCoaching(600_000, 1_800_000),
): Koin = koinApplication {
    Logger.setMinSeverity(Severity.Warn)
    // coreModule first, then the doubles for what it needs from outside.
    modules(coreModule, module {
        single<StringsProvider> { KeyStrings }
        single { LanguageConfig(Language.ENGLISH) }
        single<LiveClientRepository> { liveClient }
        single<PatchBulletinRepository> {
            object : PatchBulletinRepository {
                override suspend fun getLatestBulletin() = Result.success(PatchBulletinDto())
            }
        }
        // Bound under each parameter's declared type, so a RecordingBackend passed in is found as
        // a BackendAdviceClient.
        single { backend }
        single { sessions }
        single { voice }
        single { region }
        single { coaching }
    })
}.koin

/**
 * The three lists are aligned by index: index 2 gives MIDDLE, with Ahri for ORDER against Zed for
 * CHAOS.
 */
private val positions = listOf("TOP", "JUNGLE", "MIDDLE", "BOTTOM", "UTILITY")
private val allies = listOf("Garen", "Lee Sin", "Ahri", "Jinx", "Thresh")
private val enemies = listOf("Darius", "Graves", "Zed", "Caitlyn", "Lux")

/**
 * A Summoner's Rift game seen by "Lumen#LAN", who plays [position] for ORDER.
 * [me] and [enemyLaner] adjust the two players of that lane.
 */
fun game(
    gameTime: Double,
    position: String = "TOP",
    level: Int = 5,
    gold: Double = 500.0,
    events: List<EventDto> = emptyList(),
    me: (PlayerDto) -> PlayerDto = { it },
    enemyLaner: (PlayerDto) -> PlayerDto = { it },
): LiveClientDataDto {
    // indexOf gives -1 for an unknown position, so no lane is replaced and the viewer exists only
    // as the active player.
    val mine = positions.indexOf(position)
    // One ally then one enemy per position: ten players, ORDER and CHAOS taking turns.
    val players = positions.indices.flatMap { i ->
        val ally = PlayerDto(
            championName = allies[i], summonerName = "Ally$i", riotId = "Ally$i#LAN", team = "ORDER",
            position = positions[i], level = level, scores = PlayerScoresDto(creepScore = (gameTime / 10).toInt()),
        )
        val enemy = PlayerDto(
            championName = enemies[i], summonerName = "Enemy$i", riotId = "Enemy$i#LAS", team = "CHAOS",
            position = positions[i], level = level, scores = PlayerScoresDto(creepScore = (gameTime / 10).toInt()),
        )
        // The viewer's ally is renamed "Lumen"; the me and enemyLaner transforms touch only this
        // lane.
        if (i == mine) listOf(me(ally.copy(summonerName = "Lumen", riotId = "Lumen#LAN")), enemyLaner(enemy))
        else listOf(ally, enemy)
    }
    // The active player shares the level given to every player, and the gold comes from the
    // parameter.
    return LiveClientDataDto(
        activePlayer = ActivePlayerDto(summonerName = "Lumen", riotId = "Lumen#LAN", level = level, currentGold = gold),
        allPlayers = players,
        events = EventsDto(events),
        gameData = GameDataDto(gameMode = "CLASSIC", gameTime = gameTime, gameVersion = "15.24.1"),
    )
}

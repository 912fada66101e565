/*
 * Polls the local live-client API and classifies each poll as searching, active or ended, emitting
 * MatchState values. Along the way it drives voice advice, role-rule engines, backend strategy
 * requests and the match session. invoke checks the region and fetches the patch bulletin once,
 * then delegates to monitorMatch. monitorMatch is a channelFlow whose loop keeps per-match state
 * in locals and in AtomicReferences shared with the advice jobs it launches. speak is the single
 * path to VoiceManager, applying item filtering, cooldowns, translation and sanitizing. Each
 * advice launch first cancels the job held in geminiJob. The loop ends on MatchEnded or
 * cancellation, and its finally block always runs CloseSessionJob under NonCancellable.
 */
package com.solsario.shared.core.usecase

import co.touchlab.kermit.Logger
import com.solsario.shared.core.config.LanguageConfig
import com.solsario.shared.core.engine.PerformanceEvaluator
import com.solsario.shared.core.engine.PerformanceFlags
import com.solsario.shared.core.engine.PreemptiveCache
import com.solsario.shared.core.engine.role.EloLevel
import com.solsario.shared.core.engine.role.EloTuningConfig
import com.solsario.shared.core.engine.role.GamePhase
import com.solsario.shared.core.engine.role.ObjectiveTimings
import com.solsario.shared.core.engine.role.RoleEngineSelector
import com.solsario.shared.core.engine.role.RoleResolver
import com.solsario.shared.core.engine.role.RoleRuleEngine
import com.solsario.shared.core.engine.trigger.LocalTriggerDetector
import com.solsario.shared.core.engine.trigger.TriggerPriorityMatrix
import com.solsario.shared.core.i18n.AcronymTranslator
import com.solsario.shared.core.i18n.NoOpStringsProvider
import com.solsario.shared.core.i18n.TtsSanitizer
import com.solsario.shared.core.region.RiotRegionDetector
import com.solsario.shared.core.repository.BackendAdviceClient
import com.solsario.shared.core.repository.CoachingRepository
import com.solsario.shared.core.repository.LiveClientRepository
import com.solsario.shared.core.repository.MatchSessionClient
import com.solsario.shared.core.repository.PatchBulletinRepository
import com.solsario.shared.core.ui.BuildCardTracker
import com.solsario.shared.core.voice.VoiceManager
import com.solsario.shared.datamodels.advice.AdviceRequestDto
import com.solsario.shared.datamodels.advice.BuildStepDto
import com.solsario.shared.datamodels.advice.EnemyPlayerStatDto
import com.solsario.shared.datamodels.layerzero.LayerZeroResponse
import com.solsario.shared.datamodels.match.MatchType
import com.solsario.shared.datamodels.riot.ActivePlayerDto
import com.solsario.shared.datamodels.riot.LiveClientDataDto
import com.solsario.shared.datamodels.riot.PatchBulletinDto
import com.solsario.shared.datamodels.riot.PlayerDto
import com.solsario.shared.datamodels.riot.RuneDto
import com.solsario.shared.datamodels.riot.matchesActivePlayer
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Clock
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The opt-in covers kotlin.time.Clock, used for wall-clock millis. The helper collaborators
 * default to fresh instances, so cooldown and recent-topic state belong to this use case and are
 * reset whenever a match starts or ends.
 */
@OptIn(kotlin.time.ExperimentalTime::class)
class MatchMonitorUseCase(
    private val liveClientRepository: LiveClientRepository,
    private val patchBulletinRepository: PatchBulletinRepository,
    private val engineSelector: RoleEngineSelector,
    internal val backendAdviceClient: BackendAdviceClient,
    private val matchSessionClient: MatchSessionClient,
    private val voiceManager: VoiceManager,
    internal val preemptiveCache: PreemptiveCache,
    private val languageConfig: LanguageConfig,
    private val regionDetector: RiotRegionDetector,
    private val coachingRepository: CoachingRepository,
    private val acronymTranslator: AcronymTranslator = AcronymTranslator(NoOpStringsProvider),
    private val ttsSanitizer: TtsSanitizer = TtsSanitizer(),
    private val voiceItemFilter: VoiceItemFilter = VoiceItemFilter(),
    private val voiceCooldownManager: VoiceCooldownManager = VoiceCooldownManager(),
    private val performanceEvaluator: PerformanceEvaluator = PerformanceEvaluator(),
    private val recentTopicsTracker: RecentTopicsTracker = RecentTopicsTracker(),
) {
    private val log = Logger.withTag("MatchMonitor")
    /**
     * Identity of the last initial strategy request (role, champion, enemies, phase). It is
     * cleared on every match start and end, so it only suppresses repeats within one match.
     */
    internal var lastInitialStrategyFingerprint: String? = null
    /**
     * Read each poll for the build card and MatchState.Active, and copied into savedBuildPlanCache
     * when a new match starts; match start does not clear it.
     */
    internal var lastBuildPlanCache: List<BuildStepDto> = emptyList()
    /**
     * Names that speak strips from voice text; cleared when a new match starts.
     */
    internal var currentItemCatalogNames: MutableSet<String> = mutableSetOf()

    /**
     * API quota state for the UI to observe.
     */
    internal val _quotaState = MutableStateFlow(QuotaState(0, 1800))
    /**
     * Exposed as a read-only StateFlow type over the same mutable flow.
     */
    val quotaState: StateFlow<QuotaState> = _quotaState

    /**
     * Case-insensitive substring test. "java.net.ConnectException: Connection refused" lowercases
     * to a string containing "connectexception" and "refused", so it returns true; a timeout
     * message with none of the patterns returns false.
     */
    private fun isMatchEndDisconnectError(msg: String): Boolean {
        val lower = msg.lowercase()
        return DISCONNECT_ERROR_PATTERNS.any { lower.contains(it) }
    }

    /**
     * Single path for voice output. Text is filtered, gated by the cooldown manager, then
     * translated and sanitized before VoiceManager. Blocked messages with priority 60 or more are
     * queued and later re-enter here from dequeueIfExpired; lower-priority blocked messages are
     * dropped. For example, a blocked priority-50 rule is lost, while a blocked priority-60 rule
     * waits in the queue.
     */
    internal fun speak(
        text: String,
        priority: Int = 50,
        gameTime: Double = 0.0,
        ruleId: String? = null,
        source: String = "engine",
    ) {
        if (text.isBlank()) return
        // Brackets are only logged; the text is still spoken.
        if (text.contains("[") || text.contains("]")) {
            log.w { "TTS input contains bracket characters — raw text: '$text'" }
        }
        // Stripping item names can leave nothing, in which case nothing is spoken or queued.
        val filtered = voiceItemFilter.stripItemNames(text, currentItemCatalogNames)
        if (filtered.isBlank()) return
        // canSpeak and recordSpoken must be paired, so the next call sees this message's cooldown
        // for its source.
        if (voiceCooldownManager.canSpeak(source, priority, gameTime)) {
            voiceCooldownManager.recordSpoken(source, priority, gameTime)
            // Translation runs before sanitizing, so the sanitizer sees the expanded text.
            voiceManager.speak(ttsSanitizer.sanitize(acronymTranslator.translate(filtered)))
            if (ruleId != null) {
                // Topics recorded here are sent back in recentlySpokenTopics, covering the last
                // RECENT_TOPICS_WINDOW_SEC of game time.
                val topic = RecentTopicsTracker.ruleIdToTopic(ruleId)
                recentTopicsTracker.recordSpoken(topic, gameTime)
            }
        } else {
            // Queue important messages so they aren't silently dropped during cooldowns.
            if (priority >= 60) {
                // The queued message is stored filtered but untranslated; translation happens when
                // it is re-spoken. Without a ruleId it is queued under "unknown".
                voiceCooldownManager.enqueueIfBlocked(
                    adviceId = ruleId ?: "unknown",
                    message = filtered,
                    priority = priority,
                    gameTime = gameTime
                )
            }
        }
    }

    companion object {
        /**
         * Stalled polls grow the delay linearly: 2000, 4000, 6000, 8000, then 10000 ms, where it
         * stays.
         */
        private const val POLL_BASE_MS = 2000L
        private const val POLL_MAX_MS = 10000L
        private const val POLL_BACKOFF_STEP_MS = 2000L
        /**
         * Fixed delay while the player is dead; it overrides the backoff delay.
         */
        private const val DEAD_POLL_MS = 5000L
        /**
         * Wall-clock gap required between forced build re-evaluations that produced advice.
         */
        private const val FORCE_REEVAL_COOLDOWN_MS = 10000L
        /**
         * Game-time window, in seconds, for topics reported as recently spoken.
         */
        private const val RECENT_TOPICS_WINDOW_SEC = 90.0
        // Minimum priority for queueing cooldown-blocked voice messages.
        private const val ENQUEUE_PRIORITY_THRESHOLD = 60
        // Game-time checkpoints (seconds) after which underperformance is evaluated.
        // 12 min = 720s, 25 min = 1500s.
        private val UNDERPERFORMANCE_CHECKPOINTS_SEC = listOf(720.0, 1500.0)

        /**
         * Consecutive unclassified fetch failures after which the match is
         * treated as ended.
         */
        private const val MAX_CONSECUTIVE_UNCLASSIFIED_ERRORS = 5

        // Error substrings that indicate the Live Client API is refusing connections
        private val DISCONNECT_ERROR_PATTERNS = listOf(
            "404",
            "refused",
            "connection reset",
            "connection abort",
            "failed to connect",
            "connectexception",
            "socketexception",
        )
    }

    /**
     * Case-insensitive: "order" → BLUE, "Chaos" → RED; a null or any other team gives null.
     */
    private fun mapSide(team: String?): String? = when (team?.uppercase()) {
        "ORDER" -> "BLUE"
        "CHAOS" -> "RED"
        else -> null
    }

    /**
     * Builds a lightweight enemy player summary for the backend threat engine.
     * Only includes kills, deaths, assists, level and champion — no full LiveClientDataDto.
     */
    private fun buildEnemyPlayerStats(enemyPlayers: List<PlayerDto>): List<EnemyPlayerStatDto> {
        // Players without a champion name are left out. Missing scores count as 0 and a missing
        // level as 1.
        return enemyPlayers.mapNotNull { player ->
            val championName = player.championName ?: return@mapNotNull null
            EnemyPlayerStatDto(
                championName = championName,
                kills = player.scores?.kills ?: 0,
                deaths = player.scores?.deaths ?: 0,
                assists = player.scores?.assists ?: 0,
                level = player.level ?: 1,
            )
        }
    }

    /**
     * Builds an AdviceRequestDto from common match state fields.
     */
    private fun buildAdviceRequest(
        data: LiveClientDataDto,
        activePlayer: ActivePlayerDto?,
        currentUserPlayer: PlayerDto,
        rawMode: String,
        gameTime: Double,
        bulletin: PatchBulletinDto,
        regionCode: String?,
        currentMacroStrategy: LayerZeroResponse?,
        resolvedElo: String?,
        performance: PerformanceFlags = PerformanceFlags(),
        triggerEvents: List<String> = emptyList(),
    ): AdviceRequestDto {
        val userRole = RoleResolver.resolve(currentUserPlayer, rawMode)
        // Anyone whose team differs from the user's counts as an enemy.
        val enemyPlayers = data.allPlayers.filter { it.team != currentUserPlayer.team }
        // An unknown champion is sent as an empty string.
        val userChampionName = currentUserPlayer.championName ?: ""
        // Teammates other than the active player, keyed by normalized position. Players with an
        // unknown position or champion are skipped, and on a duplicate position toMap keeps the
        // last one.
        val allyRoles = data.allPlayers
            .filter { it.team == currentUserPlayer.team && !matchesActivePlayer(it, activePlayer) }
            .mapNotNull { p ->
                val pos = RoleResolver.normalizePosition(p.position)
                val champ = p.championName
                if (pos != null && champ != null) pos to champ else null
            }
            .toMap()
        // Same keying as allies; duplicate enemy positions also keep the last player.
        val enemyRoles = enemyPlayers
            .mapNotNull { p ->
                val pos = RoleResolver.normalizePosition(p.position)
                val champ = p.championName
                if (pos != null && champ != null) pos to champ else null
            }
            .toMap()
        // Defaults: a null elo is sent as "UNRANKED" and a null region gives locale "es_MX". The
        // runes are the player's runes with generalRunes replaced from the active player's full
        // runes, empty when those are absent. An empty previous build order is sent as null.
        return AdviceRequestDto(
            userRole = userRole,
            userElo = resolvedElo ?: "UNRANKED",
            gameTime = gameTime,
            userChampionName = userChampionName,
            allyChampionsByPosition = allyRoles,
            enemyChampionsByPosition = enemyRoles,
            bulletin = bulletin,
            outputLanguage = languageConfig.geminiLanguage,
            locale = regionCode?.let { regionDetector.regionToLocale(it) } ?: "es_MX",
            region = regionCode,
            currentItemIds = currentUserPlayer.items.mapNotNull { it.itemID },
            ownedItemNames = currentUserPlayer.items.mapNotNull { it.displayName },
            playerRunes = currentUserPlayer.runes?.let { r ->
                r.copy(generalRunes = activePlayer?.fullRunes?.generalRunes?.map { RuneDto(it.id, it.displayName) } ?: emptyList())
            },
            side = mapSide(currentUserPlayer.team),
            recentlySpokenTopics = recentTopicsTracker.getRecentTopics(RECENT_TOPICS_WINDOW_SEC, gameTime),
            recoveryMode = performance.recoveryMode,
            snowballMode = performance.snowballMode,
            worstMetrics = performance.worstMetrics,
            previousBuildOrder = currentMacroStrategy?.fullBuildOrder?.takeIf { it.isNotEmpty() },
            triggerEvents = triggerEvents,
            enemyPlayerStats = buildEnemyPlayerStats(enemyPlayers),
            userLevel = currentUserPlayer.level ?: 1,
        )
    }

    /**
     * Cold flow: each collection detects the region again and starts a fresh monitor. A failed
     * detection yields a null region, which skips the support check.
     */
    operator fun invoke(): Flow<MatchState> = flow {
        log.d { "Starting MatchMonitor Flow" }

        val regionCode = regionDetector.detectRegion().getOrNull()
        // An unsupported region emits one UnsupportedRegion and completes without polling.
        if (regionCode != null && regionCode !in regionDetector.defaultSupportedRegions()) {
            val regionName = regionDetector.regionDisplayName(regionCode)
            emit(MatchState.UnsupportedRegion(regionCode, regionName))
            return@flow
        }

        // Fetched once; monitorMatch reuses this DTO.
        val bulletin = patchBulletinRepository.getLatestBulletin().getOrElse { PatchBulletinDto() }
        // A failed bulletin fetch falls back to an empty PatchBulletinDto, so monitoring still
        // starts.
        emitAll(monitorMatch(bulletin, regionCode))
    }

    /**
     * A channelFlow lets the launched advice jobs run as children of this producer scope while the
     * loop sends states. Cancelling the collector cancels the loop and those jobs.
     */
    private fun monitorMatch(bulletin: PatchBulletinDto, regionCode: String?): Flow<MatchState> = channelFlow {
        // Per-flow polling state. The AtomicReference fields are shared with the launched advice jobs.
        var previousData: LiveClientDataDto? = null
        // Starts true so the first valid-mode poll runs the match-start setup below.
        var wasSearching = true
        // Once true it is never reset in this flow, so later failures go through disconnect
        // classification instead of being treated as pre-game.
        var everConnected = false // guards premature SESSION close on initial API failure
        // Shared with the jobs; true suppresses further initial strategy requests until a job
        // failure or a match reset sets it false.
        val hasGeneratedStrategy = AtomicReference<Boolean?>(false)
        // Ensures the pre-game strategy request is launched at most once per match.
        var preGameAdviceFired = false
        // True while a strategy request is in flight.
        val strategyInFlight = AtomicReference<Boolean?>(false)
        // Latest full strategy response.
        val currentMacroStrategy = AtomicReference<LayerZeroResponse?>(null)
        // Starts at -1.0 so the first non-zero game time counts as advancing.
        var previousGameTime = -1.0
        var currentDelayMillis = POLL_BASE_MS
        // Deferred pre-game voice message, flushed once game time is known.
        val pendingPreGameVoice = AtomicReference<String?>(null)
        // True while the player is dead (polling at DEAD_POLL_MS).
        var isCurrentlyDead = false
        // One tracker for the whole flow; it is reset at match end rather than replaced, and the
        // !! reads below expect it to stay set.
        val buildCardTracker = AtomicReference<BuildCardTracker?>(BuildCardTracker())
        // Build plan saved before the last engine reset.
        val savedBuildPlanCache = AtomicReference<List<BuildStepDto>?>(emptyList())
        var savedCatalogNames: Set<String> = emptySet()
        // Null until the first match start selects an engine; the calls on it below are
        // null-guarded until then.
        val roleRuleEngine = AtomicReference<RoleRuleEngine?>(null)
        // Rank whose Elo tuning was applied to the current RoleRuleEngine.
        var appliedEloTuning: String? = null
        // Replaced only at underperformance checkpoints and at match start; sent in reactive and
        // strategy requests.
        var performanceFlags = PerformanceFlags()
        // Highest checkpoint already evaluated, so each checkpoint triggers at most one
        // evaluation.
        var lastUnderperformanceCheckpoint = 0.0
        // Current advice request coroutine.
        val geminiJob = AtomicReference<Job?>(null)
        // Item snapshot diff — detects build changes between polls.
        var previousItemIds: Set<Int> = emptySet()
        // Cooldown timestamp for force re-evaluation.
        var lastForceReevaluateTime = 0L
        // Count of consecutive poll failures whose error message did NOT match
        // DISCONNECT_ERROR_PATTERNS.
        var consecutiveUnclassifiedErrors = 0
        var currentGameMode = "CLASSIC"
        // Replaced at match start from the raw mode; feeds the engine and the trigger detector.
        var currentObjectiveTimings = ObjectiveTimings.forMode(null)
        // Created fresh when a new game is detected.
        var localTriggerDetector: LocalTriggerDetector? = null
        // One per flow. It holds sessionId and resolvedElo, which gate reactive requests and Elo
        // tuning.
        val sessionManager = SessionLifecycleManager(matchSessionClient, coachingRepository, regionDetector, languageConfig)

        // --- Main polling loop ---
        try {
        // Each pass polls once, updates state, sends at most one MatchState, then delays. Only the
        // two match-end branches break out.
        while (true) {

            // A failure result is handled by the error branch at the bottom.
            val result = liveClientRepository.getLiveMatchData()

            if (result.isSuccess) {
                // Safe to unwrap: the branch is taken only on success.
                val data = result.getOrThrow()
                everConnected = true
                consecutiveUnclassifiedErrors = 0 // successful fetch ends any error streak
                // Poll fast while game time advances, back off otherwise.
                val gameTime = data.gameData?.gameTime ?: 0.0
                // A paused game at 600.0 s polled repeatedly grows the delay from 2000 to 4000 ms
                // and upward; a game time of 0.0 also backs off. The next advancing poll snaps
                // back to 2000 ms.
                if (gameTime != 0.0 && gameTime != previousGameTime) {
                    // Time advanced — fast polling
                    currentDelayMillis = POLL_BASE_MS
                } else {
                    // Stopped (or unknown) — linear backoff up to POLL_MAX_MS
                    currentDelayMillis = (currentDelayMillis + POLL_BACKOFF_STEP_MS).coerceAtMost(POLL_MAX_MS)
                }
                previousGameTime = gameTime

                // A missing game mode becomes "NULL", which matches none of the substrings.
                val rawMode = data.gameData?.gameMode ?: "NULL"
                // Uppercasing and removing underscores means a mode such as "swift_play" becomes
                // "SWIFTPLAY" and matches SWIFT.
                val mappedMode = rawMode.uppercase().replace("_", "")
                val currentMatchType = MatchType.fromGameMode(rawMode)
                // A mode must match a substring or be the practice tool, and its match type must
                // enable coaching. A mode matching none of the substrings, such as "ARAM", reads
                // as searching.
                val isValidMode = (
                    mappedMode.contains("CLASSIC") ||
                    mappedMode.contains("RANKED") ||
                    mappedMode.contains("MATCHED") ||
                    mappedMode.contains("QUICK") ||
                    mappedMode.contains("SWIFT") ||
                    currentMatchType is MatchType.PracticeTool
                ) && currentMatchType.isCoachingEnabled

                // An unsupported mode after an active match ends the match; otherwise the monitor
                // keeps reporting Searching.
                if (!isValidMode) {
                    if (!wasSearching) {
                        // Match was in progress — reset per-match state and end the match
                        roleRuleEngine.get()?.reset()
                        localTriggerDetector?.reset()
                        buildCardTracker.get()!!.reset()
                        recentTopicsTracker.reset()
                        voiceCooldownManager.reset()
                        hasGeneratedStrategy.set(false)
                        preGameAdviceFired = false
                        pendingPreGameVoice.set(null)
                        strategyInFlight.set(false)
                        currentMacroStrategy.set(null)
                        geminiJob.get()?.cancel()
                        // Closing publishes the final quota through the callback.
                        sessionManager.close(onQuotaUpdate = { _quotaState.value = it })
                        lastInitialStrategyFingerprint = null
                        // MatchEnded is sent before the break; the finally block then runs
                        // CloseSessionJob.
                        send(MatchState.MatchEnded)
                        break
                    }
                    wasSearching = true
                    // Sent on every poll while searching.
                    send(MatchState.Searching)
                } else {
                    val activePlayer = data.activePlayer
                    // Null when the active player is absent from allPlayers. The per-player steps
                    // below then skip or fall back to defaults.
                    val currentUserPlayer = data.allPlayers.find {
                        matchesActivePlayer(it, activePlayer)
                    }
                    currentGameMode = mappedMode

                    // Flush any deferred voice message now that game time is known
                    if (gameTime > 0.0) {
                        // Whatever an advice job left in pendingPreGameVoice is spoken once and
                        // cleared as soon as game time is positive.
                        pendingPreGameVoice.get()?.let { voice ->
                            speak(voice, gameTime = gameTime, source = "llm")
                            pendingPreGameVoice.set(null)
                        }
                    }

                    // --- EVENT-DRIVEN: item snapshot diff triggers immediate re-evaluation ---
                    val currentItemIds = currentUserPlayer?.items
                        ?.mapNotNull { it.itemID }
                        ?.toSet()
                        ?: emptySet()
                    // A set difference, so sold items are ignored. Previous {1001, 3006} and
                    // current {1001, 3006, 3031} give {3031}.
                    val newItemsDetected = currentItemIds - previousItemIds
                    // Wall-clock time, also passed to the session heartbeat.
                    val nowMillis = Clock.System.now().toEpochMilliseconds()
                    // The cooldown is measured in wall-clock milliseconds, not game time.
                    if (newItemsDetected.isNotEmpty() && nowMillis - lastForceReevaluateTime > FORCE_REEVAL_COOLDOWN_MS) {
                        val engine = roleRuleEngine.get()
                        val buildOrderIds = currentMacroStrategy.get()?.fullBuildOrderIds ?: emptyList()
                        // Only purchases that appear in the current strategy's build order force a
                        // re-evaluation.
                        val buildStepDetected = newItemsDetected.any { it in buildOrderIds }
                        if (buildStepDetected) {
                            // The cooldown timestamp moves only when the engine actually returns
                            // advice.
                            engine?.forceBuildReevaluate(data, gameTime)?.let { fwi ->
                                speak(fwi.message, fwi.priority, gameTime, fwi.id)
                                lastForceReevaluateTime = nowMillis
                            }
                        }
                    }
                    // Updated on every valid poll, even during the cooldown, so an item bought
                    // then is not detected again later.
                    previousItemIds = currentItemIds

                    // Dynamic Engine Switching based on Queue Type
                    if (wasSearching) {
                        // The previous build plan is snapshotted before anything is reset, for
                        // resolveDisplayStrategy.
                        savedBuildPlanCache.set(lastBuildPlanCache)
                        savedCatalogNames = currentItemCatalogNames.toSet()
                        // If the player cannot be found, the role falls back to "FILL".
                        val engineRole = currentUserPlayer?.let { RoleResolver.resolve(it, rawMode) } ?: "FILL"
                        val engine = engineSelector.select(engineRole)
                        roleRuleEngine.set(engine)
                        // The selected engine may be reused from an earlier match, so it is reset
                        // before use.
                        engine.reset()
                        appliedEloTuning = null
                        performanceFlags = PerformanceFlags()
                        lastUnderperformanceCheckpoint = 0.0
                        // Timings come from the raw mode string, not the normalized one.
                        currentObjectiveTimings = ObjectiveTimings.forMode(rawMode)
                        engine.objectiveTimings = currentObjectiveTimings
                        // A fresh detector per match drops any batch left from the previous game.
                        localTriggerDetector = LocalTriggerDetector(currentObjectiveTimings, currentMatchType)
                        wasSearching = false
                        hasGeneratedStrategy.set(false)
                        preGameAdviceFired = false
                        pendingPreGameVoice.set(null)
                        currentMacroStrategy.set(null)
                        // Always invalidate initial strategy fingerprint on queue change so that
                        // mid-game reconnections request a fresh strategy.
                        lastInitialStrategyFingerprint = null
                        currentItemCatalogNames.clear()
                        recentTopicsTracker.reset()
                        voiceCooldownManager.reset()

                        // Mid-game entry: speak the highest-priority role advice right away.
                        if (gameTime > 0) {
                            // A positive game time at match start means the monitor joined
                            // mid-game. previousData is passed as null, so the engine evaluates
                            // without a diff.
                            val initialAdvices = engine.evaluate(data, null, bulletin, languageConfig.language)
                            // On a tie, maxByOrNull keeps the first advice with that priority.
                            initialAdvices.maxByOrNull { it.priority }?.let {
                                speak(it.message, it.priority, gameTime, it.id)
                            }
                        }
                    }

                    // --- Session lifecycle ---
                    sessionManager.openIfNeeded(this, currentUserPlayer, rawMode, regionCode)

                    // --- Death event for BuildCardTracker ---
                    val nowDead = currentUserPlayer?.isDead == true
                    // Only updated on successful valid-mode polls, so during fetch errors the loop
                    // keeps using the last known value for its delay.
                    isCurrentlyDead = nowDead
                    buildCardTracker.get()!!.onDeath(gameTime, nowDead)

                    // --- Local trigger detection + optional reactive LLM path ---
                    val events = data.events?.events ?: emptyList()
                    // Copied to a local because the var can be reassigned.
                    val detector = localTriggerDetector
                    detector?.ingest(gameTime, events)

                    // A ready batch is dropped when no strategy exists, the player is missing or
                    // the session has no id.
                    if (detector != null && detector.isBatchReady(gameTime)) {
                        // Reactive requests need a generated strategy and an open session;
                        // otherwise the batch is drained and dropped.
                        val canSendReactiveRequest = hasGeneratedStrategy.get() == true
                            && currentUserPlayer != null
                            && sessionManager.sessionId != null
                        if (!canSendReactiveRequest) {
                            detector.drainBatch(gameTime)
                        } else {
                            // While a job is still running the batch is not drained, so it stays
                            // in the detector for a later poll.
                            val jobActive = geminiJob.get()?.isActive == true
                            if (!jobActive && currentUserPlayer != null) {
                                val batch = detector.drainBatch(gameTime)
                                // Only a summary of trigger names is sent, not the raw events.
                                val triggerNames = TriggerPriorityMatrix.summarize(batch)
                                val reactiveRequest = buildAdviceRequest(
                                    data = data,
                                    activePlayer = activePlayer,
                                    currentUserPlayer = currentUserPlayer,
                                    rawMode = rawMode,
                                    gameTime = gameTime,
                                    bulletin = bulletin,
                                    regionCode = regionCode,
                                    currentMacroStrategy = currentMacroStrategy.get(),
                                    resolvedElo = sessionManager.resolvedElo,
                                    performance = performanceFlags,
                                    triggerEvents = triggerNames,
                                )
                                // Single-pending policy: cancel any in-flight call
                                geminiJob.get()?.cancel()
                                // The job is launched in the channelFlow scope and stored, so
                                // later launches and match end can cancel it.
                                geminiJob.set(
                                    launch(
                                        block = ReactiveAdviceJob(
                                            this@MatchMonitorUseCase, reactiveRequest, hasGeneratedStrategy,
                                            strategyInFlight, gameTime, currentMacroStrategy, roleRuleEngine,
                                            buildCardTracker,
                                        )
                                    )
                                )
                            }
                        }
                    }

                    // Called on every active poll; the session manager receives the time and data
                    // each time.
                    sessionManager.heartbeatIfNeeded(this, nowMillis, data)

                    // --- Elo tuning ---
                    val resolvedElo = sessionManager.resolvedElo
                    // Tuning is reapplied whenever the resolved rank changes. While both values
                    // are null, nothing is applied; once a rank resolves, it is tuned once.
                    if (roleRuleEngine.get() != null && resolvedElo != appliedEloTuning) {
                        val eloLevel = EloLevel.fromRank(resolvedElo)
                        roleRuleEngine.get()?.setEloTuning(EloTuningConfig.forElo(eloLevel))
                        appliedEloTuning = resolvedElo
                        log.d { "Elo tuning applied: rank='$resolvedElo' -> $eloLevel" }
                    }

                    // --- Performance evaluation at game-time checkpoints ---
                    val triggeredCheckpoint = UNDERPERFORMANCE_CHECKPOINTS_SEC.findLast { gameTime >= it }
                    // findLast picks the highest checkpoint already passed. Joining at 1600 s
                    // evaluates once at 1500 and never at 720; at 800 s it evaluates at 720, and
                    // again once 1500 s is reached.
                    if (triggeredCheckpoint != null && triggeredCheckpoint > lastUnderperformanceCheckpoint && currentUserPlayer != null) {
                        lastUnderperformanceCheckpoint = triggeredCheckpoint
                        performanceFlags = performanceEvaluator.evaluate(
                            data, currentUserPlayer, activePlayer, gameTime,
                            rawMode = rawMode,
                            resolvedElo = resolvedElo,
                        )
                    }

                    // previousData lets the engine compare against the prior poll; without an
                    // engine the list is empty.
                    val allAdvices = roleRuleEngine.get()?.evaluate(data, previousData, bulletin, languageConfig.language) ?: emptyList()
                    // Sorted by descending priority, so higher-priority advice reaches the
                    // cooldown gate first.
                    val sortedAdvices = allAdvices.sortedWith(RoleAdvicePriorityDescending())

                    sortedAdvices.forEach { advice ->
                        // Check preemptive cache: if a matching pre-fetched advice exists, use it
                        val trigger = advice.cacheTrigger
                        // Track build reminders
                        if (advice.id.endsWith("_build_reminder")) {
                            // Build reminders are recorded by advice id suffix, whether or not the
                            // message is then spoken.
                            buildCardTracker.get()!!.onBuildReminder(gameTime)
                        }
                        val cachedMessage = if (trigger != null) {
                            // A cached entry is consumed on match, so it replaces the engine text
                            // only once.
                            preemptiveCache.matchAndConsume(trigger, gameTime)?.voiceSummary
                        } else {
                            null
                        }
                        val finalMessage = cachedMessage ?: advice.message
                        // Every advice is offered; speak's cooldown decides what is actually
                        // voiced.
                        speak(finalMessage, advice.priority, gameTime, advice.id)
                    }

                    // Flush queued messages after cooldowns expire
                    voiceCooldownManager.dequeueIfExpired(gameTime)?.let { queued ->
                        speak(queued.message, queued.priority, gameTime, queued.adviceId)
                    }

                    // --- PRE-PLANNING: Fetch initial strategy at game start ---
                    val roleReadyThreshold = currentMatchType.apiConfig.roleReadyThreshold
                    // Runs once per match, only while game time is below the match type's
                    // role-ready threshold and the player is known.
                    if (!preGameAdviceFired && data.allPlayers.isNotEmpty() && currentUserPlayer != null && gameTime < roleReadyThreshold) {
                        preGameAdviceFired = true
                        // Setting in-flight before launching keeps the strategy trigger below from
                        // firing on the same poll.
                        strategyInFlight.set(true)
                        // The request is stamped with game time 0.0 and carries no performance
                        // flags or trigger events.
                        val prePlanRequest = buildAdviceRequest(
                            data = data,
                            activePlayer = activePlayer,
                            currentUserPlayer = currentUserPlayer,
                            rawMode = rawMode,
                            gameTime = 0.0,
                            bulletin = bulletin,
                            regionCode = regionCode,
                            currentMacroStrategy = currentMacroStrategy.get(),
                            resolvedElo = sessionManager.resolvedElo,
                        )
                        // Cancel any existing job and launch pre-game fetch
                        geminiJob.get()?.cancel()
                        // Cancels any reactive job so only the pre-game request stays running.
                        geminiJob.set(
                            launch(
                                block = PreGameStrategyJob(
                                    this@MatchMonitorUseCase, prePlanRequest, hasGeneratedStrategy,
                                    strategyInFlight, pendingPreGameVoice, currentMacroStrategy,
                                    roleRuleEngine, buildCardTracker, gameTime,
                                )
                            )
                        )
                    }

                    // --- Trigger for Gemini Strategic Advice ---
                    if (hasGeneratedStrategy.get() == true || strategyInFlight.get() == true || data.allPlayers.isEmpty() || gameTime < roleReadyThreshold || geminiJob.get()?.isActive == true || backendAdviceClient.isInCooldown() || currentUserPlayer == null) {
                        // Skip — already have strategy, in-flight, or backend in cooldown
                    } else {
                        // Reached only after the role-ready threshold, with no strategy, no job in
                        // flight and no backend cooldown.
                        val userRole = RoleResolver.resolve(currentUserPlayer, rawMode)
                        val currentRole = userRole

                        val enemyPlayers = data.allPlayers.filter { it.team != currentUserPlayer.team }
                        // The phase makes the fingerprint change as the game advances, although
                        // hasGeneratedStrategy still blocks new requests.
                        val phase = GamePhase.getGamePhase(gameTime).name.lowercase()
                        // Fingerprint: role|championName|sorted_enemies|phase —
                        // one initial request per identity and phase.
                        val enemiesKey = enemyPlayers.mapNotNull { it.championName }
                            .sorted()
                            .joinToString(",")
                        // Enemies are sorted before joining, so order in allPlayers does not
                        // matter. Role "MID", champion "X" and enemies "B, C, A" give
                        // "MID|X|A,B,C|" plus the lowercased phase name.
                        val userChampion = currentUserPlayer.championName ?: "unknown"
                        val fingerprint = "$currentRole|$userChampion|$enemiesKey|$phase"

                        // The same identity with a strategy still held is marked generated without
                        // a request, for example after a failed job reset the flag.
                        if (fingerprint == lastInitialStrategyFingerprint && currentMacroStrategy.get() != null) {
                            // Silent; reuse cache
                            hasGeneratedStrategy.set(true)
                        } else if (currentMatchType is MatchType.PracticeTool || enemyPlayers.isNotEmpty()) {
                            // New fingerprint — send a single initial request.
                            // hasGeneratedStrategy = true prevents re-firing within this match.
                            hasGeneratedStrategy.set(true)
                            // Both flags are set before launch, so the next poll skips this block.
                            strategyInFlight.set(true)
                            // When there are no enemies outside the practice tool, nothing is sent
                            // and the check repeats on the next poll.
                            lastInitialStrategyFingerprint = fingerprint

                            val fullAdviceRequest = buildAdviceRequest(
                                data = data,
                                activePlayer = activePlayer,
                                currentUserPlayer = currentUserPlayer,
                                rawMode = rawMode,
                                gameTime = gameTime,
                                bulletin = bulletin,
                                regionCode = regionCode,
                                currentMacroStrategy = currentMacroStrategy.get(),
                                resolvedElo = sessionManager.resolvedElo,
                                performance = performanceFlags,
                            )

                            // Cancel any existing job and launch strategy request
                            geminiJob.get()?.cancel()
                            // StrategyJob also receives the channelFlow scope, the current data
                            // and the sorted advices, unlike the other jobs.
                            geminiJob.set(
                                launch(
                                    block = StrategyJob(
                                        this@MatchMonitorUseCase, fullAdviceRequest, hasGeneratedStrategy,
                                        strategyInFlight, gameTime, currentMacroStrategy, roleRuleEngine,
                                        buildCardTracker, savedBuildPlanCache, nowDead, this@channelFlow,
                                        data, sortedAdvices,
                                    )
                                )
                            )
                        }
                    }

                    // Saved only on valid-mode polls, so the next evaluation diffs against the
                    // last active data.
                    previousData = data

                    sessionManager.startCoachingIfNeeded(this, onQuotaUpdate = { _quotaState.value = it })
                    // --- Build Card: UI-only tracker state ---
                    buildCardTracker.get()!!.updatePhase(gameTime)

                    // Resolve displayed strategy and build card visibility
                    val (displayedStrategy, shouldShowBuildCard) = resolveDisplayStrategy(
                        currentMacroStrategy.get(),
                        lastBuildPlanCache,
                        savedBuildPlanCache.get()!!,
                        gameTime,
                        nowDead,
                        buildCardTracker.get()!!,
                    )
                    // Debug output only; it does not affect what is sent.
                    if (shouldShowBuildCard && displayedStrategy != null) {
                        val buildDebug = displayedStrategy.buildPlan.joinToString(",") {
                            "${it.item}::${it.itemId}"
                        }
                        log.d { "BuildCard: visible (dead=${currentUserPlayer?.isDead}, gt=$gameTime, buildPlan=${displayedStrategy.buildPlan.size} items, buildPlan=[$buildDebug])" }
                    }
                    // Pass sorted advices (not raw engine output) so the UI order matches what was spoken.
                    send(MatchState.Active(data, sortedAdvices, displayedStrategy, shouldShowBuildCard, lastBuildPlanCache))
                }
            } else {
                // Safe to unwrap: this branch runs only for a failed result.
                val error = result.exceptionOrNull()!!
                // Before the first success, every failure is treated as pre-game and backs off
                // linearly, like a stalled game.
                if (!everConnected) {
                    // Never connected — treat as searching (pre-game)
                    wasSearching = true
                    send(MatchState.Searching)
                    // Backoff even during searching — prevents connection spam when queuing
                    currentDelayMillis = (currentDelayMillis + POLL_BACKOFF_STEP_MS).coerceAtMost(POLL_MAX_MS)
                } else {
                    // Distinguish disconnection error (game ended) from transient API error
                    val msg = error.message ?: ""
                    // Classified disconnects end the match at once; other errors only count toward
                    // the threshold.
                    val isDisconnect = isMatchEndDisconnectError(msg)
                    if (isDisconnect) {
                        // A confirmed disconnect makes any prior transient-error streak stale.
                        consecutiveUnclassifiedErrors = 0
                    } else {
                        // Track consecutive unclassified errors separately so transient
                        // server hiccups don't end the match immediately.
                        consecutiveUnclassifiedErrors++
                    }
                    // Treat both the fast path (isDisconnect=true) and the slow path
                    // (≥ MAX_CONSECUTIVE_UNCLASSIFIED_ERRORS) as match-end.
                    val matchEnded = isDisconnect || consecutiveUnclassifiedErrors >= MAX_CONSECUTIVE_UNCLASSIFIED_ERRORS
                    // The match is considered ended after a classified disconnect or after five
                    // unclassified errors in a row. Four errors give four Error states; the fifth
                    // ends the match.
                    if (matchEnded) {
                        // Fast back-off once the match is considered over.
                        currentDelayMillis = (currentDelayMillis * 2).coerceAtMost(POLL_MAX_MS)
                        // The same per-match reset as the invalid-mode exit, done before
                        // MatchEnded and the break.
                        if (!wasSearching) {
                            // Match was in progress — reset per-match state and end the match
                            roleRuleEngine.get()?.reset()
                            localTriggerDetector?.reset()
                            buildCardTracker.get()!!.reset()
                            recentTopicsTracker.reset()
                            voiceCooldownManager.reset()
                            hasGeneratedStrategy.set(false)
                            preGameAdviceFired = false
                            strategyInFlight.set(false)
                            currentMacroStrategy.set(null)
                            geminiJob.get()?.cancel()
                            sessionManager.close(onQuotaUpdate = { _quotaState.value = it })
                            lastInitialStrategyFingerprint = null
                            // The streak counter is cleared along with the other per-match state.
                            consecutiveUnclassifiedErrors = 0
                            send(MatchState.MatchEnded)
                            // The break ends the flow; the finally block still closes the session.
                            break
                        } else {
                            // When no match was running, the monitor keeps polling and reports
                            // Searching.
                            wasSearching = true
                            send(MatchState.Searching)
                        }
                    } else {
                        // Transient errors leave the match state untouched, so the next successful
                        // poll resumes the active match.
                        send(MatchState.Error("API Error: $msg"))
                    }
                }
            }
            // While dead, the fixed 5000 ms delay replaces the current backoff value.
            delay(if (isCurrentlyDead) DEAD_POLL_MS else currentDelayMillis)
        }
        } finally {
            // Runs on normal exit, cancellation and exceptions.
            withContext(
                NonCancellable,
                CloseSessionJob(sessionManager, geminiJob, this@MatchMonitorUseCase),
            )
        }
    }

}

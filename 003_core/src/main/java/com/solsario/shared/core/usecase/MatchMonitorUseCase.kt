package com.solsario.shared.core.usecase

import co.touchlab.kermit.Logger
import com.solsario.shared.core.config.LanguageConfig
import com.solsario.shared.core.engine.PreemptiveCache
import com.solsario.shared.core.engine.role.GamePhase
import com.solsario.shared.core.engine.role.ObjectiveTimings
import com.solsario.shared.core.engine.role.RoleEngineSelector
import com.solsario.shared.core.engine.role.RoleResolver
import com.solsario.shared.core.engine.role.RoleRuleEngine
import com.solsario.shared.core.engine.role.SummonerSpell
import com.solsario.shared.core.engine.trigger.LocalTriggerDetector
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
import com.solsario.shared.datamodels.layerzero.LayerZeroResponse
import com.solsario.shared.datamodels.match.MatchType
import com.solsario.shared.datamodels.riot.ActivePlayerDto
import com.solsario.shared.datamodels.riot.LiveClientDataDto
import com.solsario.shared.datamodels.riot.PatchBulletinDto
import com.solsario.shared.datamodels.riot.PlayerDto
import com.solsario.shared.datamodels.riot.RuneDto
import com.solsario.shared.datamodels.riot.matchesActivePlayer
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Clock

/**
 * Polls the Live Client while a match is running, evaluates the role rule
 * engine on every tick, requests macro strategies from the backend and
 * emits the resulting [MatchState] stream.
 */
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
) {

    private val log = Logger.withTag("MatchMonitor")

    // Fingerprint (role|champion|enemies|phase) of the last initial strategy request.
    private var lastInitialStrategyFingerprint: String? = null

    internal var lastBuildPlanCache: List<BuildStepDto> = emptyList()

    internal var currentItemCatalogNames: MutableSet<String> = mutableSetOf()

    internal val _quotaState = MutableStateFlow(QuotaState(0, 1800))

    val quotaState: StateFlow<QuotaState> = _quotaState

    /**
     * Speaks [text] after stripping item names and running the acronym
     * translator and TTS sanitizer, then records the topic of [ruleId]
     * in [RecentTopicsTracker].
     */
    private fun speak(text: String, priority: Int = 50, gameTime: Double = 0.0, ruleId: String? = null) {
        if (text.isBlank()) return
        val cleaned = voiceItemFilter.stripItemNames(text, currentItemCatalogNames)
        voiceManager.speak(ttsSanitizer.sanitize(acronymTranslator.translate(cleaned)))
        if (ruleId != null) {
            val topic = RecentTopicsTracker.ruleIdToTopic(ruleId)
            RecentTopicsTracker.recordTopic(topic, gameTime)
        }
    }

    // Maps Riot's team ("ORDER"/"CHAOS") to the backend side ("BLUE"/"RED").
    private fun mapSide(team: String?): String? = when (team?.uppercase()) {
        "ORDER" -> "BLUE"
        "CHAOS" -> "RED"
        else -> null
    }

    /**
     * Builds an [AdviceRequestDto] from current live data.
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
        resolvedElo: String,
    ): AdviceRequestDto {
        val userRole = RoleResolver.resolve(currentUserPlayer, rawMode)

        val enemyPlayers = data.allPlayers.filter { it.team != currentUserPlayer.team }
        val championName = currentUserPlayer.championName.orEmpty()
        val enemyChamps = enemyPlayers.mapNotNull { it.championName }

        // Allies on the user's team (excluding the user), keyed by normalized position.
        val allyByPosition = data.allPlayers
            .filter { it.team == currentUserPlayer.team && !matchesActivePlayer(it, activePlayer) }
            .mapNotNull { p ->
                val role = RoleResolver.normalizePosition(p.position)
                val championName = p.championName
                if (role != null && championName != null) role to championName else null
            }
            .toMap()
        val enemyByPosition = enemyPlayers
            .mapNotNull { p ->
                val role = RoleResolver.normalizePosition(p.position)
                val championName = p.championName
                if (role != null && championName != null) role to championName else null
            }
            .toMap()

        // Region + language context for the backend
        val gameLanguage = languageConfig.getGeminiLanguage()
        val region = regionCode?.let { regionDetector.regionToLocale(it) } ?: "es_MX"

        // Current inventory
        val inventoryIds = currentUserPlayer.items.mapNotNull { it.itemID }
        val inventoryNames = currentUserPlayer.items.mapNotNull { it.displayName }

        val enemyJg = detectEnemyJungler(enemyPlayers)

        // Replace the rune list with the active player's full general runes.
        val enrichedRunes = currentUserPlayer.runes?.let {
            val runeDtos = activePlayer?.fullRunes
                ?.generalRunes
                ?.map { RuneDto(id = it.id, displayName = it.displayName) }
                ?: emptyList()
            it.copy(generalRunes = runeDtos)
        }

        val backendSide = mapSide(currentUserPlayer.team)

        // Full build order of the current macro strategy, only when non-empty.
        val fullBuildOrder = currentMacroStrategy?.fullBuildOrder?.takeIf { it.isNotEmpty() }

        val recentTopics = RecentTopicsTracker.getRecentTopics(
            RECENT_TOPICS_WINDOW_SEC,
            gameTime,
        )

        return AdviceRequestDto(
            userRole = userRole,
            elo = resolvedElo,
            gameTime = gameTime,
            championName = championName,
            enemyChampions = enemyChamps,
            allyByPosition = allyByPosition,
            enemyByPosition = enemyByPosition,
            patchBulletin = bulletin,
            gameLanguage = gameLanguage,
            region = region,
            regionDefault = regionCode,
            inventoryIds = inventoryIds,
            inventoryNames = inventoryNames,
            enemyJg = enemyJg,
            runes = enrichedRunes,
            side = backendSide,
            recentTopics = recentTopics,
            fullBuildOrder = fullBuildOrder,
        )
    }

    operator fun invoke(): Flow<MatchState> = flow {
        log.d("Starting MatchMonitor Flow")

        // Refuse to monitor unsupported regions
        val detected = regionDetector.detectRegion().getOrNull()
        if (detected != null && detected !in regionDetector.defaultSupportedRegions()) {
            emit(
                MatchState.UnsupportedRegion(
                    regionCode = detected,
                    regionName = regionDetector.regionDisplayName(detected),
                ),
            )
            return@flow
        }

        val bulletin = patchBulletinRepository.getLatestBulletin().getOrDefault(PatchBulletinDto())

        emitAll(monitorMatch(bulletin, detected))
    }

    /**
     * Main monitoring loop: polls the Live Client, drives the role rule engine,
     * launches strategy requests and emits [MatchState] until the match ends.
     */
    private fun monitorMatch(
        bulletin: PatchBulletinDto,
        regionDetected: String?,
    ): Flow<MatchState> = channelFlow {
        var previousData: LiveClientDataDto? = null
        var wasSearching = true
        var everConnected = false
        val hasGeneratedStrategy = AtomicReference<Boolean?>(false)
        var preGameAdviceFired = false
        val strategyInFlight = AtomicReference<Boolean?>(false)
        val currentMacroStrategy = AtomicReference<LayerZeroResponse?>(null)
        var prevGameTime = -1.0
        var pollInterval = POLL_BASE_MS
        val pendingPreGameVoice = AtomicReference<String?>(null)
        // Whether the user was dead on the last poll; slows polling while dead.
        var prevUserIsDead = false
        val buildCardTracker = AtomicReference<BuildCardTracker?>(BuildCardTracker())
        val roleRuleEngine = AtomicReference<RoleRuleEngine?>(null)
        val geminiJob = AtomicReference<Job?>(null)
        // Item set of the previous tick, used to detect newly bought items.
        var previousItemIds: Set<Int> = emptySet()
        var lastForceReevaluateTime = 0L
        var currentGameMode: String = "CLASSIC"
        var objectiveTimings: ObjectiveTimings = ObjectiveTimings.forMode(null)
        var localTriggerDetector: LocalTriggerDetector? = null

        // One session manager per monitoring loop.
        val session = SessionLifecycleManager(
            matchSessionClient = matchSessionClient,
            coachingRepository = coachingRepository,
            regionDetector = regionDetector,
            languageConfig = languageConfig,
        )

        try {
            loop@ while (true) {
                val result = liveClientRepository.getLiveMatchData()

                if (result.isSuccess) {
                    val data = result.getOrThrow()
                    everConnected = true

                    // --- 1. MODE CHECK ---
                    val rawMode = data.gameData?.gameMode ?: "NULL"
                    val gameTimeLive: Double = data.gameData?.gameTime ?: 0.0

                    // Poll interval: speed up during active gameplay, back off when stuck
                    pollInterval = if (gameTimeLive != 0.0 && gameTimeLive != prevGameTime) {
                        POLL_BASE_MS
                    } else {
                        (pollInterval + POLL_BACKOFF_STEP_MS).coerceAtMost(POLL_MAX_MS)
                    }
                    prevGameTime = gameTimeLive

                    val normalizedModeUnderscore = rawMode.uppercase().replace("_", "")
                    val matchType = MatchType.fromGameMode(rawMode)
                    val isValidMode = (
                        normalizedModeUnderscore.contains("CLASSIC") ||
                        normalizedModeUnderscore.contains("RANKED") ||
                        normalizedModeUnderscore.contains("MATCHED") ||
                        normalizedModeUnderscore.contains("QUICK") ||
                        normalizedModeUnderscore.contains("SWIFT") ||
                        matchType is MatchType.PracticeTool
                    ) && matchType.isCoachingEnabled

                    if (!isValidMode) {
                        if (!wasSearching) {
                            // End session when the mode is no longer coachable
                            roleRuleEngine.get()?.reset()
                            localTriggerDetector?.reset()
                            buildCardTracker.get()!!.reset()
                            hasGeneratedStrategy.set(false)
                            preGameAdviceFired = false
                            pendingPreGameVoice.set(null)
                            strategyInFlight.set(false)
                            currentMacroStrategy.set(null)
                            geminiJob.get()?.cancel()
                            session.close { _quotaState.value = it }
                            break@loop
                        }
                        wasSearching = true
                        send(MatchState.Searching)
                    } else {
                        // --- EXTRACT USER CONTEXT ---
                        val activePlayer = data.activePlayer
                        val currentUserPlayer = data.allPlayers.firstOrNull { player ->
                            matchesActivePlayer(player, activePlayer)
                        }
                        currentGameMode = normalizedModeUnderscore

                        // --- FLUSH PENDING PRE-GAME VOICE WHEN GAME STARTS ---
                        if (gameTimeLive > 0.0) {
                            pendingPreGameVoice.get()?.let { voice ->
                                speak(voice)
                                pendingPreGameVoice.set(null)
                            }
                        }

                        // --- RE-EVALUATE BUILD ON ITEM PURCHASE ---
                        // When a newly bought item is part of the strategy's build order
                        // and the cooldown has passed, force a build re-evaluation.
                        val currentItemIds = currentUserPlayer?.items?.mapNotNull { it.itemID }?.toSet() ?: emptySet()
                        val newlyAppearedIds = currentItemIds - previousItemIds
                        val nowMs = Clock.System.now().toEpochMilliseconds()
                        if (newlyAppearedIds.isNotEmpty() &&
                            (nowMs - lastForceReevaluateTime) > FORCE_REEVAL_COOLDOWN_MS
                        ) {
                            val nextBuildIds = currentMacroStrategy.get()?.fullBuildOrderIds ?: emptyList()
                            val matchesNextBuild = newlyAppearedIds.any { it in nextBuildIds }
                            if (matchesNextBuild) {
                                val reEvalAdvice = roleRuleEngine.get()?.forceBuildReevaluate(data, gameTimeLive)
                                if (reEvalAdvice != null) {
                                    speak(reEvalAdvice.message)
                                    lastForceReevaluateTime = nowMs
                                }
                            }
                        }
                        previousItemIds = currentItemIds

                        // --- START SESSION (first valid poll) ---
                        if (wasSearching) {
                            val engineRole = currentUserPlayer?.let { RoleResolver.resolve(it, rawMode) } ?: "FILL"
                            val engine = engineSelector.select(engineRole)
                            roleRuleEngine.set(engine)
                            engine.reset()
                            objectiveTimings = ObjectiveTimings.forMode(rawMode)
                            engine.setObjectiveTimings(objectiveTimings)
                            localTriggerDetector = LocalTriggerDetector(objectiveTimings, matchType)
                            wasSearching = false
                            hasGeneratedStrategy.set(false)
                            preGameAdviceFired = false
                            pendingPreGameVoice.set(null)
                            currentMacroStrategy.set(null)
                            lastInitialStrategyFingerprint = null
                            currentItemCatalogNames.clear()
                            // Wipe per-topic history so a new match doesn't
                            // inherit topics from the previous one.
                            RecentTopicsTracker.reset()

                            // Joining a game already in progress: speak the top initial advice now.
                            if (gameTimeLive > 0.0) {
                                val initialAdvices = engine.evaluate(
                                    data = data,
                                    previousData = null,
                                    patchBulletin = bulletin,
                                    gameLanguage = languageConfig.getLanguage(),
                                )
                                if (initialAdvices.isNotEmpty()) {
                                    val first = initialAdvices.maxByOrNull { it.priority }
                                    speak(first?.message ?: "")
                                }
                            }
                        }

                        // --- START BACKEND SESSION ---
                        session.openIfNeeded(
                            scope = this,
                            currentUserPlayer = currentUserPlayer,
                            rawMode = rawMode,
                            regionDetected = regionDetected,
                        )

                        // Track death state for the poll interval and the build card
                        val dead = currentUserPlayer?.isDead == true
                        prevUserIsDead = dead
                        buildCardTracker.get()!!.onDeath(gameTimeLive, dead)

                        // --- DETECT LOCAL TRIGGERS ---
                        val events = data.events?.events ?: emptyList()
                        val trigger = localTriggerDetector?.detect(gameTimeLive, events)
                        if (trigger != null) {
                            localTriggerDetector?.apply(trigger, gameTimeLive, events)

                            // Request an updated macro strategy unless one is already running.
                            if (hasGeneratedStrategy.get() == true) {
                                val geminiJobActive = geminiJob.get()?.isActive == true
                                if (!geminiJobActive && currentUserPlayer != null && session.sessionId != null) {
                                    val reqForMacro = buildAdviceRequest(
                                        data = data,
                                        activePlayer = activePlayer,
                                        currentUserPlayer = currentUserPlayer,
                                        rawMode = rawMode,
                                        gameTime = gameTimeLive,
                                        bulletin = bulletin,
                                        regionCode = regionDetected,
                                        currentMacroStrategy = currentMacroStrategy.get(),
                                        resolvedElo = session.resolvedElo,
                                    )
                                    geminiJob.get()?.cancel()
                                    geminiJob.set(
                                        launch(
                                            block = MatchMonitorUseCaseMonitorMatchClosure1x1x6(
                                                this@MatchMonitorUseCase,
                                                reqForMacro,
                                                hasGeneratedStrategy,
                                                strategyInFlight,
                                                currentMacroStrategy,
                                                roleRuleEngine,
                                            ),
                                        ),
                                    )
                                }
                            }
                        }

                        // Heartbeat refresh
                        session.heartbeatIfNeeded(this, nowMs, data)

                        // --- 2. LOCAL RULES ---
                        val localAdvices = roleRuleEngine.get()?.evaluate(
                            data = data,
                            previousData = previousData,
                            patchBulletin = bulletin,
                            gameLanguage = languageConfig.getLanguage(),
                        ).orEmpty()

                        localAdvices.forEach { advice ->
                            // A build reminder resets the build card cadence.
                            if (advice.id.endsWith("_build_reminder")) {
                                buildCardTracker.get()!!.onBuildReminder(gameTimeLive)
                            }
                            // Prefer a precomputed voice line when the rule has a cache trigger.
                            val cached = advice.cacheTrigger?.let { trigger ->
                                preemptiveCache.matchAndConsume(trigger, gameTimeLive)
                            }
                            speak(cached?.voiceSummary ?: advice.message, advice.priority, gameTimeLive, advice.id)
                        }

                        val gtRole = matchType.apiConfig.roleReadyThreshold

                        // --- PRE-GAME STRATEGY ---
                        // Fires once before the role-ready threshold is reached.
                        if (!preGameAdviceFired && data.allPlayers.isNotEmpty() &&
                            currentUserPlayer != null && gameTimeLive < gtRole
                        ) {
                            preGameAdviceFired = true
                            strategyInFlight.set(true)
                            val reqPreGame = buildAdviceRequest(
                                data = data,
                                activePlayer = activePlayer,
                                currentUserPlayer = currentUserPlayer,
                                rawMode = rawMode,
                                gameTime = 0.0,
                                bulletin = bulletin,
                                regionCode = regionDetected,
                                currentMacroStrategy = currentMacroStrategy.get(),
                                resolvedElo = session.resolvedElo,
                            )
                            geminiJob.get()?.cancel()
                            geminiJob.set(
                                launch(
                                    block = MatchMonitorUseCaseMonitorMatchClosure1x1x8(
                                        this@MatchMonitorUseCase,
                                        reqPreGame,
                                        hasGeneratedStrategy,
                                        strategyInFlight,
                                        pendingPreGameVoice,
                                        currentMacroStrategy,
                                        roleRuleEngine,
                                        buildCardTracker,
                                        gameTimeLive,
                                    ),
                                ),
                            )
                        }

                        // --- 3. INITIAL STRATEGY ---
                        // Once the role-ready threshold is reached, request the initial
                        // strategy unless the same matchup already produced one.
                        if (hasGeneratedStrategy.get() != true && strategyInFlight.get() != true &&
                            data.allPlayers.isNotEmpty() && gameTimeLive >= gtRole
                        ) {
                            if (geminiJob.get()?.isActive != true &&
                                !backendAdviceClient.isInCooldown() &&
                                currentUserPlayer != null
                            ) {
                                val userRole = RoleResolver.resolve(currentUserPlayer, rawMode)
                                val enemies = data.allPlayers.filter { it.team != currentUserPlayer.team }
                                val phase = GamePhase.getGamePhase(gameTimeLive).name.lowercase()
                                val enemiesKey = enemies.mapNotNull { it.championName }.sorted().joinToString(",")
                                val fingerprint = "$userRole|${currentUserPlayer.championName ?: "unknown"}|$enemiesKey|$phase"
                                val fingerprintsMatch =
                                    fingerprint == lastInitialStrategyFingerprint && currentMacroStrategy.get() != null
                                when {
                                    fingerprintsMatch -> {
                                        // Same matchup as the last generation: no new backend call.
                                        hasGeneratedStrategy.set(true)
                                    }
                                    // Outside the practice tool, only request once enemies are known;
                                    // otherwise the next poll retries.
                                    matchType is MatchType.PracticeTool || enemies.isNotEmpty() -> {
                                        hasGeneratedStrategy.set(true)
                                        strategyInFlight.set(true)
                                        lastInitialStrategyFingerprint = fingerprint
                                        val reqInitial = buildAdviceRequest(
                                            data = data,
                                            activePlayer = activePlayer,
                                            currentUserPlayer = currentUserPlayer,
                                            rawMode = rawMode,
                                            gameTime = gameTimeLive,
                                            bulletin = bulletin,
                                            regionCode = regionDetected,
                                            currentMacroStrategy = currentMacroStrategy.get(),
                                            resolvedElo = session.resolvedElo,
                                        )
                                        geminiJob.get()?.cancel()
                                        geminiJob.set(
                                            launch(
                                                block = MatchMonitorUseCaseMonitorMatchClosure1x1x9(
                                                    this@MatchMonitorUseCase,
                                                    reqInitial,
                                                    hasGeneratedStrategy,
                                                    strategyInFlight,
                                                    currentMacroStrategy,
                                                    roleRuleEngine,
                                                    buildCardTracker,
                                                    gameTimeLive,
                                                    dead,
                                                    this,
                                                    data,
                                                    localAdvices,
                                                ),
                                            ),
                                        )
                                    }
                                }
                            }
                        }

                        previousData = data

                        // --- START COACHING EVALUATION ---
                        session.startCoachingIfNeeded(this) { _quotaState.value = it }

                        // --- BUILD CARD: update phase + decide visibility ---
                        buildCardTracker.get()!!.updatePhase(gameTimeLive)
                        // The card needs either a fresh build plan or a cached one.
                        val currentStrategy = currentMacroStrategy.get()
                        val hasFreshPlan = currentStrategy?.buildPlan?.isNotEmpty() == true
                        val showBuildCard =
                            buildCardTracker.get()!!.shouldShow(gameTime = gameTimeLive, dead = dead) &&
                                (hasFreshPlan || lastBuildPlanCache.isNotEmpty())
                        // Without a fresh plan, emit the strategy with the cached build plan.
                        val outboundStrategy = when {
                            hasFreshPlan -> currentStrategy
                            currentStrategy != null && lastBuildPlanCache.isNotEmpty() -> {
                                currentStrategy.copy(buildPlan = lastBuildPlanCache)
                            }
                            else -> currentStrategy
                        }

                        if (showBuildCard && outboundStrategy != null) {
                            log.d("BuildCard: visible (dead=${currentUserPlayer?.isDead}, gt=$gameTimeLive, buildPlan=${outboundStrategy.buildPlan.size} items)")
                        }

                        send(
                            MatchState.Active(
                                data = data,
                                advice = localAdvices,
                                macroStrategy = outboundStrategy,
                                showBuildCard = showBuildCard,
                            ),
                        )
                    }
                } else {
                    // --- HOST NOT REACHABLE ---
                    val error = result.exceptionOrNull()
                    val msg = error?.message ?: ""

                    if (!everConnected) {
                        wasSearching = true
                        send(MatchState.Searching)
                        pollInterval = (pollInterval + POLL_BACKOFF_STEP_MS).coerceAtMost(POLL_MAX_MS)
                    } else if (msg.contains("404") || msg.contains("refused")) {
                        pollInterval = (pollInterval * 2).coerceAtMost(POLL_MAX_MS)

                        if (!wasSearching) {
                            // End session
                            roleRuleEngine.get()?.reset()
                            localTriggerDetector?.reset()
                            buildCardTracker.get()!!.reset()
                            hasGeneratedStrategy.set(false)
                            preGameAdviceFired = false
                            strategyInFlight.set(false)
                            currentMacroStrategy.set(null)
                            geminiJob.get()?.cancel()
                            session.close { _quotaState.value = it }
                            break@loop
                        }
                        wasSearching = true
                        send(MatchState.Searching)
                    } else {
                        send(MatchState.Error("API Error: $msg"))
                    }
                }

                // Poll more slowly while the user is dead.
                val delayMs = if (prevUserIsDead) DEAD_POLL_MS else pollInterval
                delay(delayMs)
            }

            // Reached only when the session ended.
            lastInitialStrategyFingerprint = null
            send(MatchState.MatchEnded)
        } finally {
            // Cleanup must run even when the flow was cancelled.
            withContext(
                NonCancellable,
                MatchMonitorUseCaseMonitorMatchClosure1x3(session, geminiJob, this@MatchMonitorUseCase),
            )
        }
    }

    companion object {
        private const val POLL_BASE_MS = 2_000L
        private const val POLL_MAX_MS = 10_000L
        private const val POLL_BACKOFF_STEP_MS = 2_000L
        private const val DEAD_POLL_MS = 5_000L
        private const val FORCE_REEVAL_COOLDOWN_MS = 10_000L
        private const val PERIODIC_CHECK_SEC = 300.0

        /**
         * Lookback window, in seconds, for [RecentTopicsTracker.getRecentTopics].
         */
        private const val RECENT_TOPICS_WINDOW_SEC = 90.0

        /**
         * Detects the enemy jungler via summoner spells: exactly one enemy with Smite = jungle.
         * Returns the champion name with a "(JG confirmed)" suffix if exactly one smite carrier
         * is found; null otherwise.
         */
        private fun detectEnemyJungler(enemyPlayers: List<PlayerDto>): String? {
            val smiteCarriers = enemyPlayers.filter { player ->
                val spell1 = player.summonerSpells?.summonerSpellOne?.displayName.orEmpty()
                val spell2 = player.summonerSpells?.summonerSpellTwo?.displayName.orEmpty()
                SummonerSpell.fromDisplayName(spell1) == SummonerSpell.SMITE ||
                    SummonerSpell.fromDisplayName(spell2) == SummonerSpell.SMITE
            }
            return if (smiteCarriers.size == 1) {
                smiteCarriers.first().championName?.let { "$it (JG confirmed)" }
            } else {
                null
            }
        }
    }
}

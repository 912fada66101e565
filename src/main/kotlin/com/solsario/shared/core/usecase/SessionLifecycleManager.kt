/*
 * Drives one backend match session through open, periodic heartbeat, coaching start and close, and
 * is meant to be called repeatedly from a polling loop. Each IfNeeded method checks the shared
 * mutable fields and returns early when its step is already done or in progress. A successful open
 * fills sessionId, which gates the heartbeat, coaching and close steps. A heartbeat failure
 * mentioning 404 clears sessionId so the next openIfNeeded opens a fresh session. The close method
 * clears the session but keeps the retry count and elo; reset restores every field to its starting
 * value.
 */
package com.solsario.shared.core.usecase

import co.touchlab.kermit.Logger
import com.solsario.shared.core.config.LanguageConfig
import com.solsario.shared.core.engine.role.RoleResolver
import com.solsario.shared.core.region.RiotRegionDetector
import com.solsario.shared.core.repository.CoachingRepository
import com.solsario.shared.core.repository.MatchSessionClient
import com.solsario.shared.datamodels.riot.LiveClientDataDto
import com.solsario.shared.datamodels.riot.PlayerDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Manages the backend match session lifecycle.
 *
 * Responsibilities:
 * - Open session, retrying with a growing delay on failure
 * - Send periodic heartbeats (every 30s)
 * - Start/end coaching session for quota tracking
 * - Close session
 */
class SessionLifecycleManager(
    private val matchSessionClient: MatchSessionClient,
    private val coachingRepository: CoachingRepository,
    private val regionDetector: RiotRegionDetector,
    private val languageConfig: LanguageConfig
) {

    /**
     * Backoff is linear: the wait before an attempt is retries × 5000 ms, so attempts wait 0, 5,
     * 10, 15 and 20 s, and after five failures openIfNeeded does nothing until reset.
     */
    companion object {
        private const val HEARTBEAT_INTERVAL_MS = 30_000L
        private const val MAX_RETRIES = 5
        private const val RETRY_BASE_MS = 5_000L
    }

    // ── State ────────────────────────────────────────────────────────────────

    var sessionId: String? = null

    /**
     * Sent as the elo when opening and replaced by the backend's value on success; only reset
     * restores the default.
     */
    var resolvedElo: String = "Unranked"

    private var coachingStarted = false
    private var retries = 0
    /**
     * Starting at zero lets the first heartbeat go out as soon as now exceeds 30 000.
     */
    private var lastHeartbeatTime = 0L

    private var openingJob: Job? = null
    private var heartbeatJob: Job? = null

    // ── Lifecycle ────────────────────────────────────────────────────────────

    /**
     * Open session if not already open.
     * Safe to call multiple times — no-ops if session already open or opening is in progress.
     */
    suspend fun openIfNeeded(
        scope: CoroutineScope,
        player: PlayerDto?,
        rawMode: String,
        regionCode: String?
    ) {
        if (sessionId != null) return
        // Stops a second open request from starting while the first is still in flight.
        if (openingJob?.isActive == true) return
        if (retries >= MAX_RETRIES) return
        val myPlayer = player ?: return

        // The delay suspends the caller's coroutine before the request is launched, not inside the
        // launched job.
        val backoff = retries * RETRY_BASE_MS
        if (backoff > 0) delay(backoff)

        val riotId = extractRiotId(myPlayer)
        val role = RoleResolver.resolve(myPlayer, rawMode)
        // Falls back to "es_MX" when no region code is given.
        val locale = regionCode?.let { regionDetector.regionToLocale(it) } ?: "es_MX"

        openingJob = scope.launch {
            matchSessionClient.openSession(
                role = role,
                elo = resolvedElo,
                outputLanguage = languageConfig.language,
                riotId = riotId,
                region = regionCode,
                locale = locale
            ).onSuccess { resp ->
                sessionId = resp.sessionId
                resolvedElo = resp.elo
            }.onFailure {
                // Only failures change the count; a later success does not set it back to zero.
                retries++
                if (retries >= MAX_RETRIES) {
                    Logger.withTag("SessionLifecycle").w { "Giving up on session open after $retries attempts" }
                }
            }
        }
    }

    /**
     * Send heartbeat if session is open and interval has elapsed.
     */
    fun heartbeatIfNeeded(scope: CoroutineScope, now: Long, data: LiveClientDataDto) {
        val id = sessionId ?: return
        // The comparison is strict, so exactly 30 000 ms after the last heartbeat nothing is sent.
        if (now - lastHeartbeatTime <= HEARTBEAT_INTERVAL_MS) return
        if (heartbeatJob?.isActive == true) return

        heartbeatJob = scope.launch {
            val result = matchSessionClient.sendHeartbeat(id, data)
            result.onFailure { e ->
                if (e.message?.contains("404") == true) {
                    // Session no longer exists on the backend — clear so openIfNeeded can open a new one
                    sessionId = null
                    // Cleared so the replacement session starts its own coaching session.
                    coachingStarted = false
                }
            }
            // Set only when the request finishes, on success or failure; a job cancelled first
            // leaves the old time, so the next tick retries.
            lastHeartbeatTime = now
        }
    }

    /**
     * Start coaching session for quota tracking. Runs at most once per session.
     */
    fun startCoachingIfNeeded(
        scope: CoroutineScope,
        onQuotaUpdate: (QuotaState) -> Unit
    ) {
        val id = sessionId ?: return
        if (coachingStarted) return
        // Set before launching, so calls made while the request runs do nothing; a failed start is
        // not retried for this session.
        coachingStarted = true

        scope.launch {
            coachingRepository.startSession(id)
                .onSuccess { resp ->
                    onQuotaUpdate(QuotaState(
                        (resp.dailyAccumulatedMs / 1000).toInt(),
                        (resp.dailyCapMs / 1000).toInt()
                    ))
                }
                .onFailure { e ->
                    Logger.withTag("SessionLifecycle").w { "Failed to start coaching session: ${e.message}" }
                }
        }
    }

    /**
     * Close session and end coaching.
     */
    suspend fun close(onQuotaUpdate: ((QuotaState) -> Unit)? = null) {
        // With no open session, close only cancels the jobs.
        val id = sessionId ?: return cancelJobs()

        if (coachingStarted) {
            if (onQuotaUpdate != null) {
                // The end response is used only to report quota; a failed end is not acted on, and
                // closeSession still runs.
                coachingRepository.endSession(id)
                    .onSuccess { resp ->
                        onQuotaUpdate(QuotaState(
                            (resp.dailyAccumulatedMs / 1000).toInt(),
                            (resp.dailyCapMs / 1000).toInt()
                        ))
                    }
            } else {
                coachingRepository.endSession(id)
            }
        }
        matchSessionClient.closeSession(id)

        // State is cleared only after both backend calls return.
        cancelJobs()
        sessionId = null
        coachingStarted = false
    }

    /**
     * Job references are kept; cancelled jobs report not active, so the guards let new work start.
     */
    fun cancelJobs() {
        openingJob?.cancel()
        heartbeatJob?.cancel()
    }

    fun reset() {
        cancelJobs()
        sessionId = null
        resolvedElo = "Unranked"
        retries = 0
        coachingStarted = false
        lastHeartbeatTime = 0L
        openingJob = null
        heartbeatJob = null
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private fun extractRiotId(player: PlayerDto): String? {
        // A riotId that already contains '#' is returned as it is.
        player.riotId?.let { if (it.contains("#")) return it }
        val gameName = player.riotIdGameName ?: player.riotId
        val tagLine = player.riotIdTagLine
        // E.g. game name "Foo" with tag "na1" gives "Foo#NA1"; a missing name or tag gives null.
        return if (gameName != null && tagLine != null) "$gameName#${tagLine.uppercase()}" else null
    }
}

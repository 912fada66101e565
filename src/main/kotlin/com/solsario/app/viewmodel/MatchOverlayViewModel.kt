/*
 * Drives a match overlay screen from one immutable UI state held in a StateFlow, which every
 * branch changes only through atomic update calls. On creation it applies the configured language,
 * runs a three-step beta access check (client running, region, backend approval) and starts
 * collecting update state along with periodic update checks, all inside viewModelScope. UI intents
 * arrive through dispatch. Coaching intents start or stop a job that collects the match monitor
 * flow, and tip and session ratings update the state at once while feedback goes to the backend in
 * the background. A companion helper turns raw exception messages into short readable text for the
 * beta error state.
 */
package com.solsario.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solsario.app.i18n.ResourceStringsProvider
import com.solsario.app.i18n.loadAllStrings
import com.solsario.shared.core.config.Language
import com.solsario.shared.core.config.LanguageConfig
import com.solsario.shared.core.i18n.StringsProvider
import com.solsario.shared.core.region.RiotRegionDetector
import com.solsario.shared.core.repository.BackendAdviceClient
import com.solsario.shared.core.repository.MatchSessionClient
import com.solsario.shared.core.update.UpdateOrchestrator
import com.solsario.shared.core.usecase.MatchMonitorUseCase
import com.solsario.shared.core.usecase.MatchState
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The dependencies are supplied from outside; matchMonitorUseCase is internal rather than private,
 * so code elsewhere in the module can reach it.
 */
class MatchOverlayViewModel(
    internal val matchMonitorUseCase: MatchMonitorUseCase,
    private val backendAdviceClient: BackendAdviceClient,
    private val regionDetector: RiotRegionDetector,
    private val matchSessionClient: MatchSessionClient,
    private val stringsProvider: StringsProvider,
    private val languageConfig: LanguageConfig,
    private val updateOrchestrator: UpdateOrchestrator,
) : ViewModel() {

    /**
     * Every change goes through update, which retries its lambda on contention, so writes from the
     * several coroutines launched here are not lost. It is internal rather than private, so it is
     * reachable from elsewhere in the module.
     */
    internal val _uiState = MutableStateFlow(MatchOverlayUiState())
    val uiState: StateFlow<MatchOverlayUiState> = _uiState.asStateFlow()

    /**
     * The coroutine running the current coaching session. StartCoaching cancels any previous one
     * before replacing it, so at most one is referenced at a time.
     */
    private var coachingJob: Job? = null
    /**
     * The timer that hides the on-demand build card; it is cancelled whenever the card is toggled
     * or a session stops or ends.
     */
    private var buildCardDismissJob: Job? = null

    init {
        // The language is applied first, so the state already reflects it before any coroutine
        // below runs.
        _uiState.update { it.copy(language = languageConfig.language) }
        checkBetaAccess()
        // Collect update state from UpdateOrchestrator
        viewModelScope.launch {
            // This collection lasts as long as viewModelScope and stops when the ViewModel is
            // cleared.
            updateOrchestrator.state.collect(UpdateStateCollector(this@MatchOverlayViewModel))
        }
        updateOrchestrator.startPeriodicChecks(viewModelScope)
    }

    private fun checkBetaAccess() {
        viewModelScope.launch {
            _uiState.update { it.copy(betaCheckState = BetaCheckState.Loading) }

            // Step 1: Check if League Client is running
            val summonerResult = regionDetector.detectCurrentSummoner()
            // A failed summoner lookup is reported as NoLeagueClient with no message text, and
            // betaErrorDismissed is left as it was.
            if (summonerResult.isFailure) {
                _uiState.update { it.copy(betaCheckState = BetaCheckState.NoLeagueClient) }
                return@launch
            }
            val summonerName = summonerResult.getOrThrow()
            
            // Step 2: Detect region locally
            val regionResult = regionDetector.detectRegion()
            if (regionResult.isFailure) {
                // betaErrorDismissed is reset so that the error shows again even if an earlier
                // error was dismissed.
                _uiState.update { it.copy(betaCheckState = BetaCheckState.Error(stringsProvider.get("beta_check_error_region")), betaErrorDismissed = false) }
                return@launch
            }
            val region = regionResult.getOrThrow()
            // Map region ID to its display name, falling back to the ID itself
            val betaRegion = RiotRegionDetector.RegionData.regionNames[region] ?: region

            // Step 3: Now check beta access with both summoner name and region
            val result = matchSessionClient.checkBetaAccess(summonerName, betaRegion)
            // A successful call still branches on approved; only a denial carries the backend's
            // reason.
            if (result.isSuccess) {
                val response = result.getOrThrow()
                if (response.approved) {
                    _uiState.update { it.copy(betaCheckState = BetaCheckState.Approved(summonerName)) }
                } else {
                    _uiState.update { it.copy(betaCheckState = BetaCheckState.Denied(response.reason)) }
                }
            }
            // Transport failures become Error states, with the message passed through
            // friendlyErrorMessage first.
            result.onFailure { e ->
                _uiState.update {
                    it.copy(
                        betaCheckState = BetaCheckState.Error(friendlyErrorMessage(e.message)),
                        betaErrorDismissed = false,
                    )
                }
            }
        }
    }

    fun dispatch(intent: MatchOverlayIntent) {
        when (intent) {
            is MatchOverlayIntent.StartCoaching -> {
                // The state switches to Searching before the job starts, so the overlay changes at
                // once. sessionRated and matchEnded are cleared for the new session.
                _uiState.update {
                    it.copy(
                        matchState = MatchState.Searching,
                        coachingActive = true,
                        sessionRated = false,
                        matchEnded = false,
                    )
                }
                // Cancelling first stops a second monitor from collecting at the same time as an
                // older one.
                coachingJob?.cancel()
                coachingJob = viewModelScope.launch {
                    // Side coroutine runs alongside the match monitor collection
                    launch(block = QuotaCollector(this@MatchOverlayViewModel))
                    // collect suspends until the flow completes or coachingJob is cancelled.
                    matchMonitorUseCase().collect(MatchStateCollector(this@MatchOverlayViewModel))
                }
            }
            is MatchOverlayIntent.StopCoaching -> {
                // cancelAndJoin suspends, so it runs in its own coroutine. The quota is read only
                // after the engine has fully stopped, while the synchronous updates below have
                // already moved the UI to Lobby.
                viewModelScope.launch {
                    coachingJob?.cancelAndJoin()
                    // Engine coroutine is now fully stopped — safe to transition
                    // Refresh quota state after coaching session ends
                    val quota = matchMonitorUseCase.quotaState.value
                    _uiState.update {
                        it.copy(
                            dailyAccumulatedSec = quota.dailyAccumulatedSec,
                            dailyCapSec = quota.dailyCapSec,
                        )
                    }
                }
                // Cancel any pending auto-dismiss timer and clear build card
                buildCardDismissJob?.cancel()
                _uiState.update {
                    it.copy(
                        showBuildCardOnDemand = false,
                    )
                }
                // The per-session tip data is cleared, but sessionRated and matchEnded are left
                // untouched, unlike in MatchEnded.
                _uiState.update {
                    it.copy(
                        matchState = MatchState.Lobby,
                        coachingActive = false,
                        tipRatings = emptyMap(),
                        dismissedAdviceIds = emptySet(),
                        strategyConsumed = false,
                    )
                }
            }
            is MatchOverlayIntent.MatchEnded -> {
                // This is the same stop sequence as StopCoaching: quota is refreshed only after
                // the job has joined.
                viewModelScope.launch {
                    coachingJob?.cancelAndJoin()
                    // Refresh quota state after match ends
                    val quota = matchMonitorUseCase.quotaState.value
                    _uiState.update {
                        it.copy(
                            dailyAccumulatedSec = quota.dailyAccumulatedSec,
                            dailyCapSec = quota.dailyCapSec,
                        )
                    }
                }
                // Cancel any pending auto-dismiss timer and clear build card
                buildCardDismissJob?.cancel()
                _uiState.update {
                    it.copy(
                        showBuildCardOnDemand = false,
                    )
                }
                // This is the only branch that sets matchEnded to true; handleRateSession sets it
                // back to false.
                _uiState.update {
                    it.copy(
                        matchState = MatchState.Lobby,
                        coachingActive = false,
                        tipRatings = emptyMap(),
                        dismissedAdviceIds = emptySet(),
                        sessionRated = false,
                        matchEnded = true,
                        strategyConsumed = false,
                    )
                }
            }
            is MatchOverlayIntent.RateTip -> {
                handleRateTip(intent)
            }
            is MatchOverlayIntent.DismissAdvice -> {
                _uiState.update {
                    // Adding to a set means a repeated DismissAdvice for the same id changes
                    // nothing.
                    it.copy(dismissedAdviceIds = it.dismissedAdviceIds + intent.adviceId)
                }
            }
            is MatchOverlayIntent.StrategyConsumed -> {
                _uiState.update { it.copy(strategyConsumed = true) }
            }
            is MatchOverlayIntent.DismissBetaError -> {
                _uiState.update { it.copy(betaErrorDismissed = true) }
            }
            is MatchOverlayIntent.RetryBetaCheck -> {
                // A retry reruns all three steps, starting again from Loading.
                checkBetaAccess()
            }
            is MatchOverlayIntent.ChangeLanguage -> {
                handleLanguageChange(intent.language)
            }
            is MatchOverlayIntent.RateSession -> {
                handleRateSession(intent.rating)
            }
            is MatchOverlayIntent.UpdateFeedbackText -> {
                _uiState.update { it.copy(sessionFeedbackText = intent.text) }
            }
            // ── Update intents — delegated to UpdateOrchestrator ──
            is MatchOverlayIntent.CheckForUpdates -> {
                // checkForUpdates and downloadAndInstall are called from a coroutine, so dispatch
                // itself never blocks.
                viewModelScope.launch {
                    updateOrchestrator.checkForUpdates()
                }
            }
            is MatchOverlayIntent.DismissUpdate -> {
                updateOrchestrator.dismiss()
            }
            is MatchOverlayIntent.SkipUpdate -> {
                updateOrchestrator.skipVersion(intent.version)
            }
            is MatchOverlayIntent.DownloadAndInstall -> {
                viewModelScope.launch {
                    updateOrchestrator.downloadAndInstall()
                }
            }
            is MatchOverlayIntent.ToggleBuildCard -> {
                // Cancel any existing auto-dismiss timer and create a new one.
                buildCardDismissJob?.cancel()
                // The toggle is computed from this snapshot. For example, a hidden card becomes
                // shown and a new 30 s timer starts, while a shown card becomes hidden and no
                // timer is started because the old one was already cancelled.
                val currentlyShown = uiState.value.showBuildCardOnDemand
                _uiState.update { it.copy(showBuildCardOnDemand = !currentlyShown) }
                if (!currentlyShown) {
                    // Card just became visible — auto-dismiss after 30 seconds.
                    // Only the latest coroutine's dismiss will fire because we cancel the previous job.
                    buildCardDismissJob = viewModelScope.launch {
                        // 30,000 ms means the card hides itself 30 seconds after it is shown,
                        // unless it is toggled again first.
                        delay(30_000)
                        _uiState.update { it.copy(showBuildCardOnDemand = false) }
                    }
                }
            }
        }
    }

    /**
     * Handles language change inside a single coroutine:
     * 1. Load the new string map
     * 2. Reload ResourceStringsProvider with the new map
     * 3. Update LanguageConfig
     * 4. Update UI state so the language selector reflects the change
     */
    private fun handleLanguageChange(language: Language) {
        // Block language changes during active coaching
        if (_uiState.value.matchState is MatchState.Active) return
        // While the match state is Active the request is dropped silently, with no state change.
        // Otherwise the strings are reloaded before LanguageConfig and the UI state change.
        viewModelScope.launch {
            val newStrings = loadAllStrings()
            (stringsProvider as ResourceStringsProvider).reload(newStrings)
            languageConfig.update(language)
            _uiState.update { it.copy(language = language) }
        }
    }

    private fun handleRateSession(rating: Int) {
        // The snapshot is taken before launching because the update below runs first and clears
        // sessionFeedbackText, so reading the state inside the coroutine would miss the text.
        val state = _uiState.value
        viewModelScope.launch {
            // Blank or whitespace-only feedback is sent as null.
            val feedbackText = state.sessionFeedbackText.takeIf { it.isNotBlank() }
            backendAdviceClient.sendFeedback(
                rating = rating,
                adviceMessage = "session_summary",
                endpointUsed = "local",
                userRole = state.lastUserRole,
                model = "neutral",
                gamePhase = state.lastGamePhase,
                feedbackText = feedbackText,
            )
        }
        // The session is marked rated straight away, whether or not sendFeedback succeeds.
        _uiState.update {
            it.copy(
                sessionRated = true,
                matchEnded = false,
                sessionFeedbackText = "",
            )
        }
    }

    private fun handleRateTip(intent: MatchOverlayIntent.RateTip) {
        val tipState = _uiState.value.tipRatings[intent.adviceId]
        // Only the first rating of a tip counts; later RateTip intents for the same adviceId
        // return here.
        if (tipState?.rating != null) return // Already rated — ignore

        // Set pending state immediately for visual feedback
        _uiState.update {
            it.copy(
                tipRatings = it.tipRatings + (intent.adviceId to TipRatingState(
                    adviceId = intent.adviceId,
                    rating = intent.rating,
                    pending = true,
                ))
            )
        }

        // Clear pending after 1 second
        viewModelScope.launch {
            // After one second the pending flag is cleared, but only if the entry still exists. If
            // StopCoaching or MatchEnded emptied tipRatings in the meantime, the state is returned
            // unchanged.
            delay(1_000)
            _uiState.update { state ->
                val current = state.tipRatings[intent.adviceId]
                if (current != null) {
                    state.copy(
                        tipRatings = state.tipRatings + (intent.adviceId to current.copy(pending = false))
                    )
                } else state
            }
        }

        // Send feedback to backend
        viewModelScope.launch {
            // Both outcomes are folded into no-ops, so a failed send leaves the locally shown
            // rating in place.
            backendAdviceClient.sendFeedback(
                rating = intent.rating,
                adviceMessage = intent.adviceMessage,
                endpointUsed = "local",
                userRole = intent.userRole,
                model = "neutral",
            ).fold(onSuccess = { }, onFailure = { })
        }
    }

    companion object {
        private val URL_PATTERN = Regex("https?://[^\\s]+")

        /**
         * Convert raw exception messages into user-friendly text.
         * Strips URLs and maps common error patterns to readable messages.
         */
        fun friendlyErrorMessage(raw: String?): String {
            // A missing message gets the same generic text as a message that is empty once URLs
            // are removed.
            if (raw == null) return "Connection error. Please try again."
            // Strip URLs
            var clean = raw.replace(URL_PATTERN, "").trim()
            // If message is empty after stripping, use generic
            if (clean.isEmpty()) return "Connection error. Please try again."
            // Recognize common error patterns
            return when {
                // The checks run in order and the first match wins, and contains is
                // case-sensitive. For example, "read timed out (504)" gives the timeout text, not
                // the server-unavailable text.
                clean.contains("UnknownHost") || clean.contains("Unable to resolve host") ->
                    "Could not connect to the server. Check your internet connection."
                clean.contains("timeout") || clean.contains("timed out") ->
                    "Connection timed out. Please try again."
                clean.contains("502") || clean.contains("503") || clean.contains("504") ->
                    "Server is temporarily unavailable. Please try again later."
                clean.contains("401") || clean.contains("403") ->
                    "Access denied. Please check your credentials."
                clean.contains("404") ->
                    "Service not found. Please try again later."
                clean.contains("429") ->
                    "Too many requests. Please wait a moment."
                // An unrecognised message longer than 120 characters is cut to 120 and given
                // "...", for 123 characters in total; shorter ones pass through unchanged.
                clean.length > 120 -> clean.take(120) + "..."
                else -> clean
            }
        }
    }
}

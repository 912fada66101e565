package com.solsario.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.touchlab.kermit.Logger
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.cancelAndJoin

/**
 * ViewModel for the MatchOverlay screen.
 *
 * Manages the coaching toggle, beta access check, session survey and UI state.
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

    companion object {
        /** Matches URLs so they can be stripped from error messages. */
        private val URL_PATTERN = Regex("""https?://[^\s]+""")
        
        fun friendlyErrorMessage(raw: String?): String {
            if (raw == null) return "Connection error. Please try again."
            val noUrl = raw.replace(URL_PATTERN, "").trim()
            val clean = noUrl.ifEmpty { null } ?: return "Connection error. Please try again."

            return when {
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
                clean.length > 120 ->
                    "${clean.take(120)}..."
                else -> clean
            }
        }
    }

    internal val _uiState = MutableStateFlow(MatchOverlayUiState())
    val uiState: StateFlow<MatchOverlayUiState> = _uiState.asStateFlow()

    private var coachingJob: Job? = null
    private var buildCardDismissJob: Job? = null
    private val log = Logger.withTag("MatchOverlayVM")

    init {
        _uiState.update { it.copy(selectedLanguage = languageConfig.language) }
        checkBetaAccess()
        viewModelScope.launch {
            updateOrchestrator.state.collect(MatchOverlayViewModelClosure2x1(this@MatchOverlayViewModel))
        }
        updateOrchestrator.startPeriodicChecks(viewModelScope)
    }

    /** Auto-detect summoner + region, then check beta access. No manual input. */
    private fun checkBetaAccess() {
        viewModelScope.launch {
            _uiState.update { it.copy(betaCheckState = BetaCheckState.Loading) }

            val summonerResult = regionDetector.detectCurrentSummoner()
            val summonerName = summonerResult.getOrElse {
                _uiState.update { s ->
                    s.copy(betaCheckState = BetaCheckState.NoLeagueClient)
                }
                return@launch
            }

            val regionResult = regionDetector.detectRegion()
            val internalRegion = regionResult.getOrElse {
                _uiState.update { s ->
                    s.copy(betaCheckState = BetaCheckState.Error(stringsProvider.get("beta_check_error_region")))
                }
                return@launch
            }
            val betaRegion = RiotRegionDetector.RegionData.regionNames[internalRegion] ?: internalRegion

            matchSessionClient.checkBetaAccess(summonerName, betaRegion)
                .onSuccess { response ->
                    if (response.approved) {
                        _uiState.update { it.copy(betaCheckState = BetaCheckState.Approved(summonerName)) }
                    } else {
                        _uiState.update { s ->
                            s.copy(betaCheckState = BetaCheckState.Denied(response.reason))
                        }
                    }
                }
                .onFailure { error ->
                    _uiState.update { s ->
                        s.copy(
                            betaCheckState = BetaCheckState.Error(friendlyErrorMessage(error.message)),
                            betaErrorDismissed = false,
                        )
                    }
                }
        }
    }

    fun dispatch(intent: MatchOverlayIntent) {
        when (intent) {
            is MatchOverlayIntent.StartCoaching -> {
                _uiState.update { it.copy(
                    matchState = MatchState.Searching,
                    isCoachingActive = true,
                    sessionSurveySubmitted = false,
                    sessionSurveyPending = false,
                ) }
                coachingJob?.cancel()
                coachingJob = viewModelScope.launch {
                    launch(block = MatchOverlayViewModelDispatchClosure2x1(this@MatchOverlayViewModel))
                    // Forward match monitor updates into the UI state
                    matchMonitorUseCase.invoke().collect(MatchOverlayViewModelDispatchClosure2x2(this@MatchOverlayViewModel))
                }
            }

            is MatchOverlayIntent.StopCoaching -> {
                viewModelScope.launch {
                    coachingJob?.cancelAndJoin()
                    val quota = matchMonitorUseCase.quotaState.value
                    _uiState.update { it.copy(
                        dailyAccumulatedSec = quota.dailyAccumulatedSec,
                        dailyCapSec = quota.dailyCapSec,
                    ) }
                }
                buildCardDismissJob?.cancel()
                _uiState.update { it.copy(showBuildCardOnDemand = false) }
                _uiState.update { it.copy(
                    matchState = MatchState.Lobby,
                    isCoachingActive = false,
                    tipRatings = emptyMap(),
                    dismissedAdviceIds = emptySet(),
                    strategyConsumed = false,
                ) }
            }

            is MatchOverlayIntent.MatchEnded -> {
                viewModelScope.launch {
                    coachingJob?.cancelAndJoin()
                    val quota = matchMonitorUseCase.quotaState.value
                    _uiState.update { it.copy(
                        dailyAccumulatedSec = quota.dailyAccumulatedSec,
                        dailyCapSec = quota.dailyCapSec,
                    ) }
                }
                buildCardDismissJob?.cancel()
                _uiState.update { it.copy(showBuildCardOnDemand = false) }
                _uiState.update { it.copy(
                    matchState = MatchState.Lobby,
                    isCoachingActive = false,
                    tipRatings = emptyMap(),
                    dismissedAdviceIds = emptySet(),
                    sessionSurveySubmitted = false,
                    sessionSurveyPending = true,
                    strategyConsumed = false,
                ) }
            }

            is MatchOverlayIntent.RateTip -> {
                handleRateTip(intent)
            }

            is MatchOverlayIntent.DismissAdvice -> {
                _uiState.update { state ->
                    state.copy(dismissedAdviceIds = state.dismissedAdviceIds + intent.adviceId)
                }
            }

            is MatchOverlayIntent.StrategyConsumed -> {
                _uiState.update { it.copy(strategyConsumed = true) }
            }

            is MatchOverlayIntent.DismissBetaError -> {
                _uiState.update { it.copy(betaErrorDismissed = true) }
            }

            is MatchOverlayIntent.RetryBetaCheck -> {
                checkBetaAccess()
            }

            is MatchOverlayIntent.ChangeLanguage -> {
                handleLanguageChange(intent.language)
            }

            is MatchOverlayIntent.RateItemization -> {
                _uiState.update { it.copy(
                    itemizationRatingDraft = intent.rating,
                ) }
            }

            is MatchOverlayIntent.RateAdvice -> {
                _uiState.update { it.copy(
                    adviceRatingDraft = intent.rating,
                ) }
            }

            is MatchOverlayIntent.SubmitSessionSurvey -> {
                handleSubmitSessionSurvey()
            }

            is MatchOverlayIntent.SkipSessionSurvey -> {
                resetSessionSurvey()
            }

            is MatchOverlayIntent.UpdateFeedbackText -> {
                _uiState.update { it.copy(
                    sessionFeedbackText = intent.text,
                ) }
            }

            is MatchOverlayIntent.CheckForUpdates -> {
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
                // Cancel any previous auto-dismiss
                buildCardDismissJob?.cancel()
                val currentlyShown = uiState.value.showBuildCardOnDemand
                // On-demand only: tap shows the card, tap again hides it.
                // Falls back to the cached plan if the current MacroStrategy
                // arrived with an empty buildPlan.
                val currentMatchState = uiState.value.matchState
                val activeState = currentMatchState as? MatchState.Active
                val buildPlan = activeState
                    ?.macroStrategy
                    ?.buildPlan
                    ?.ifEmpty { uiState.value.lastBuildPlanCache }
                log.d { "ToggleBuildCard: show=${!currentlyShown}, matchState is Active=${activeState != null}, buildPlanSize=${buildPlan?.size ?: 0}, gameVersion=${activeState?.data?.gameData?.gameVersion ?: ""}" }
                buildPlan?.forEach { step ->
                    log.d { "ToggleBuildCard: item=${step.item}, itemId=${step.itemId}, step=${step.step}" }
                }
                val shouldShow = !currentlyShown
                // Never show an empty card.
                if (shouldShow && (buildPlan.isNullOrEmpty())) {
                    log.w { "ToggleBuildCard: refusing to show card because buildPlan is empty" }
                    _uiState.update { it.copy(showBuildCardOnDemand = false) }
                } else {
                    _uiState.update { it.copy(showBuildCardOnDemand = shouldShow) }
                }
                // Auto-dismiss after 30 seconds (only if we actually showed it)
                if (shouldShow && buildPlan != null && buildPlan.isNotEmpty()) {
                    buildCardDismissJob = viewModelScope.launch {
                        delay(30_000)
                        _uiState.update { it.copy(showBuildCardOnDemand = false) }
                    }
                }
            }

        }
    }

    private fun handleLanguageChange(language: Language) {
        // Disallow during active coaching
        if (_uiState.value.matchState is MatchState.Active) return

        viewModelScope.launch {
            // Load new language strings and update provider
            val newStrings = loadAllStrings()
            (stringsProvider as ResourceStringsProvider).reload(newStrings)

            languageConfig.update(language)

            // Update UI state with new language
            _uiState.update {
                it.copy(
                    selectedLanguage = language,
                )
            }
        }
    }

    /** Collects local session survey state and sends to backend as a feedback entry. */
    private fun handleSubmitSessionSurvey() {
        val s = _uiState.value
        viewModelScope.launch {
            backendAdviceClient.sendFeedback(
                messageId = null,
                feedbackType = "session_summary",
                modelVersion = "local",
                userRole = s.lastUserRole,
                timezoneDetectionLevel = "neutral",
                itemizationRating = s.itemizationRatingDraft,
                adviceRating = s.adviceRatingDraft,
                gamePhase = s.lastGamePhase,
                feedbackText = s.sessionFeedbackText.ifBlank { null },
            )
        }
        resetSessionSurvey(rated = true)
    }

    /** Resets the session survey draft state and optionally marks it as submitted. */
    private fun resetSessionSurvey(rated: Boolean = false) {
        _uiState.update {
            it.copy(
                sessionSurveySubmitted = rated,
                itemizationRatingDraft = null,
                adviceRatingDraft = null,
                sessionFeedbackText = "",
                sessionSurveyPending = false,
            )
        }
    }

    /** Submits feedback to backend and triggers a 1-second visual spinner. */
    private fun handleRateTip(intent: MatchOverlayIntent.RateTip) {
        // Prevent double-rating
        val existing = _uiState.value.tipRatings[intent.adviceId]?.rating
        if (existing != null) return

        // Record rating with submitting = true (triggers spinner animation)
        _uiState.update { state ->
            state.copy(
                tipRatings = state.tipRatings + (intent.adviceId to TipRatingState(
                    adviceId = intent.adviceId,
                    rating = intent.rating,
                    submitting = true,
                ))
            )
        }

        // 1-second visual spinner before completing
        viewModelScope.launch {
            delay(1000)
            _uiState.update { state ->
                val current = state.tipRatings[intent.adviceId]
                if (current != null) {
                    state.copy(
                        tipRatings = state.tipRatings + (intent.adviceId to current.copy(submitting = false)),
                    )
                } else state
            }
        }

        // Submit feedback to backend
        viewModelScope.launch {
            backendAdviceClient.sendFeedback(
                messageId = intent.rating,
                feedbackType = intent.adviceMessage,
                modelVersion = "local",
                userRole = intent.userRole,
                timezoneDetectionLevel = "neutral",
            )
        }
    }
}

package com.solsario.app.viewmodel

import com.solsario.shared.core.config.Language

sealed interface MatchOverlayIntent {
    data object StartCoaching : MatchOverlayIntent
    data object StopCoaching : MatchOverlayIntent
    data object MatchEnded : MatchOverlayIntent
    data class RateTip(
        val adviceId: String,
        val rating: Int,
        val adviceMessage: String,
        val userRole: String
    ) : MatchOverlayIntent

    data class DismissAdvice(val adviceId: String) : MatchOverlayIntent
    data object RetryBetaCheck : MatchOverlayIntent
    data object DismissBetaError : MatchOverlayIntent
    data class ChangeLanguage(val language: Language) : MatchOverlayIntent
    data class RateItemization(val rating: Int) : MatchOverlayIntent
    data class RateAdvice(val rating: Int) : MatchOverlayIntent
    data object SubmitSessionSurvey : MatchOverlayIntent
    data object SkipSessionSurvey : MatchOverlayIntent
    data class UpdateFeedbackText(val text: String) : MatchOverlayIntent
    data object CheckForUpdates : MatchOverlayIntent
    data object DismissUpdate : MatchOverlayIntent
    data class SkipUpdate(val version: String) : MatchOverlayIntent
    data object DownloadAndInstall : MatchOverlayIntent
    data object ToggleBuildCard : MatchOverlayIntent
    data object StrategyConsumed : MatchOverlayIntent
}

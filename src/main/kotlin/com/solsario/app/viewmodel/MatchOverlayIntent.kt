package com.solsario.app.viewmodel

import com.solsario.shared.core.config.Language

/**
 * MVI Intent — user events sent to the match overlay.
 * Sealed interface allows exhaustive `when` over all intents.
 */
sealed interface MatchOverlayIntent {

    // ── Coaching lifecycle ──
    data object StartCoaching : MatchOverlayIntent
    data object StopCoaching : MatchOverlayIntent
    /**
     * Kept apart from StopCoaching, so an exhaustive `when` must handle each on its own.
     */
    data object MatchEnded : MatchOverlayIntent

    // ── Advice interaction ──
    data class RateTip(
        val adviceId: String,
        val rating: Int,
        val adviceMessage: String,
        val userRole: String
    ) : MatchOverlayIntent
    /**
     * Only the id travels here, while RateTip also carries the message text and role with its id.
     */
    data class DismissAdvice(val adviceId: String) : MatchOverlayIntent

    // ── Error handling ──
    data object RetryBetaCheck : MatchOverlayIntent
    data object DismissBetaError : MatchOverlayIntent

    // ── Settings ──
    data class ChangeLanguage(val language: Language) : MatchOverlayIntent

    // ── Session rating ──
    data class RateSession(val rating: Int) : MatchOverlayIntent
    data class UpdateFeedbackText(val text: String) : MatchOverlayIntent

    // ── Update management ──
    data object CheckForUpdates : MatchOverlayIntent
    data object DismissUpdate : MatchOverlayIntent
    /**
     * Unlike DismissUpdate, this carries a version string, so a skip names one specific release
     * rather than only closing the prompt.
     */
    data class SkipUpdate(val version: String) : MatchOverlayIntent

    // ── In-app download ──
    data object DownloadAndInstall : MatchOverlayIntent

    // ── Build Card ──
    data object ToggleBuildCard : MatchOverlayIntent

    // ── Strategy ──
    data object StrategyConsumed : MatchOverlayIntent
}

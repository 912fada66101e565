package com.solsario.app.viewmodel

import com.solsario.shared.core.config.Language
import com.solsario.shared.core.update.UpdateState
import com.solsario.shared.core.usecase.MatchState

/**
 * UI state data class for the match overlay.
 */
data class MatchOverlayUiState(
    val matchState: MatchState = MatchState.Lobby,
    val isInMatch: Boolean = true,
    /** Rating state per tip ID. Maps tip.id → TipRatingState. */
    val tipRatings: Map<String, TipRatingState> = emptyMap(),
    /** Dismissed advice IDs. */
    val dismissedAdviceIds: Set<String> = emptySet(),
    /** Result of the beta access check. */
    val betaCheckState: BetaCheckState = BetaCheckState.Loading,
    /** Beta error dismissed by user. */
    val betaErrorDismissed: Boolean = false,
    /** Whether a coaching session is running (searching or in a match). */
    val coachingActive: Boolean = false,
    /** Seconds of coaching used today. */
    val dailyAccumulatedSec: Int = 0,
    /** Current daily coaching quota in seconds (default 1800). */
    val dailyCapSec: Int = 1800,
    /** User's preferred language. */
    val language: Language = Language.DEFAULT,
    /** Whether this match has already been rated. */
    val sessionRated: Boolean = false,
    /** Whether the post-session rating overlay is currently visible. */
    val matchEnded: Boolean = false,
    /** Last detected user role. */
    val lastUserRole: String = "player",
    /** Last detected game phase, null if none yet. */
    val lastGamePhase: String? = null,
    /** Free-text feedback typed by the user. */
    val sessionFeedbackText: String = "",
    /** State of the auto-update. */
    val updateState: UpdateState = UpdateState.Idle,
    /** Whether the build card is shown on demand. */
    val showBuildCardOnDemand: Boolean = false,
    /** True after the primary strategy has been shown. */
    val strategyConsumed: Boolean = false,
)

/*
 * Renders the lobby by resolving a strings provider and a voice manager from Koin, keeping three
 * pieces of local UI state, and handing both along with every caller parameter to LobbyContent
 * inside the app theme. Caller inputs pass through unchanged; only the state holders and colors
 * are created here.
 */
package com.solsario.app.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.solsario.app.theme.PunchColors
import com.solsario.app.theme.PunchTheme
import com.solsario.app.viewmodel.BetaCheckState
import com.solsario.app.viewmodel.MatchOverlayIntent
import com.solsario.shared.core.config.Language
import com.solsario.shared.core.i18n.StringsProvider
import com.solsario.shared.core.update.UpdateState
import com.solsario.shared.core.voice.VoiceManager
import org.koin.compose.koinInject

/**
 * The default daily cap of 1800 seconds is 30 minutes. Callbacks are nullable with empty-lambda
 * defaults, so a caller may pass null explicitly.
 */
@Composable
fun LobbyScreen(
    dispatch: (MatchOverlayIntent) -> Unit,
    isCoachingActive: Boolean = false,
    isSearching: Boolean = false,
    betaCheckState: BetaCheckState? = BetaCheckState.Loading,
    betaErrorDismissed: Boolean = false,
    dailyCoachingSec: Int = 0,
    dailyCapSec: Int = 1800,
    onStopCoaching: (() -> Unit)? = {},
    language: Language? = Language.DEFAULT,
    showPostSessionRating: Boolean = false,
    sessionRated: Boolean = false,
    sessionFeedbackText: String? = "",
    onRateSession: ((Int) -> Unit)? = {},
    onFeedbackTextChange: ((String) -> Unit)? = {},
    onLanguageChange: ((Language) -> Unit)? = {},
    updateState: UpdateState? = UpdateState.Idle,
) {
    // koinInject resolves from the surrounding Koin context and needs a definition for each
    // requested type.
    val strings: StringsProvider = koinInject()
    val voiceManager: VoiceManager = koinInject()
    // State holders are handed to the content so it can read and update them
    val volume = remember { mutableStateOf(voiceManager.volume) }
    // The volume holder just above is seeded from voiceManager.volume only on first composition;
    // without keys, remember ignores later changes to the manager's value.
    val showStopDialog = remember { mutableStateOf(false) }
    // Both flags start false whenever the screen enters composition and survive recomposition only
    // while it stays composed.
    val legalExpanded = remember { mutableStateOf(false) }

    // The theme wraps the Surface so the surface and all content read the theme's values.
    PunchTheme { Surface(color = Color.Black, modifier = Modifier.fillMaxSize()) {
        // surfaceElevated receives PunchColors.surface.
        LobbyContent(
            showStopDialog = showStopDialog,
            onStopCoaching = onStopCoaching,
            strings = strings,
            stopColor = PunchColors.stopRed,
            accentColor = PunchColors.accent,
            isCoachingActive = isCoachingActive,
            isSearching = isSearching,
            betaCheckState = betaCheckState,
            updateState = updateState,
            surfaceElevated = PunchColors.surface,
            showPostSessionRating = showPostSessionRating,
            sessionRated = sessionRated,
            dailyCoachingSec = dailyCoachingSec,
            dailyCapSec = dailyCapSec,
            betaErrorDismissed = betaErrorDismissed,
            dispatch = dispatch,
            language = language,
            onLanguageChange = onLanguageChange,
            voiceManager = voiceManager,
            volume = volume,
            sessionFeedbackText = sessionFeedbackText,
            onFeedbackTextChange = onFeedbackTextChange,
            onRateSession = onRateSession,
            legalExpanded = legalExpanded,
        )
    }}
}

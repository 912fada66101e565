/*
 * Renders the main window: it sets a minimum size, wraps the view model in a dispatch object, and
 * feeds LobbyScreen the current uiState fields plus callbacks that send MatchOverlayIntent values
 * to the view model. The coaching and searching flags are fixed at construction, while uiState is
 * read on each composition, so new state reaches the screen. activationFlag goes to
 * ActivationPoller inside a LaunchedEffect keyed on Unit, which starts once each time this content
 * enters composition.
 */
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.window.FrameWindowScope

import com.solsario.app.i18n.LanguagePrefs
import com.solsario.app.i18n.toLocale
import com.solsario.app.screens.LobbyScreen
import com.solsario.app.viewmodel.MatchOverlayIntent
import com.solsario.app.viewmodel.MatchOverlayUiState
import com.solsario.app.viewmodel.MatchOverlayViewModel

import java.awt.Dimension
import java.util.Locale

/** Composable content for the main app window. */
internal class LobbyWindowContent(
    private val viewModel: MatchOverlayViewModel,
    private val isCoachingSessionActive: Boolean,
    private val isSearching: Boolean,
    private val uiState: State<MatchOverlayUiState>,
    private val activationFlag: MutableState<Boolean>,
) {

    @Composable
    fun invoke(windowScope: FrameWindowScope) {
        // Reassigned on every recomposition; keeps the window at least 500 pixels wide and 600
        // high.
        windowScope.window.minimumSize = Dimension(500, 600)

        // Keyed on viewModel, so the same dispatch object is reused across recompositions and
        // rebuilt only when a different view model is passed.
        val contentReference = remember(viewModel) { ViewModelDispatch(viewModel) }

        // In the language callback the default Locale is set and the code saved before
        // ChangeLanguage is dispatched, so the JVM locale has already changed when the view model
        // handles the intent.
        LobbyScreen(
            dispatch = contentReference,
            isCoachingActive = isCoachingSessionActive,
            isSearching = isSearching,
            betaCheckState = uiState.value.betaCheckState,
            betaErrorDismissed = uiState.value.betaErrorDismissed,
            dailyCoachingSec = uiState.value.dailyAccumulatedSec,
            dailyCapSec = uiState.value.dailyCapSec,
            onStopCoaching = { viewModel.dispatch(MatchOverlayIntent.StopCoaching) },
            language = uiState.value.language,
            showPostSessionRating = uiState.value.matchEnded,
            sessionRated = uiState.value.sessionRated,
            sessionFeedbackText = uiState.value.sessionFeedbackText,
            onRateSession = { rating ->
                viewModel.dispatch(MatchOverlayIntent.RateSession(rating))
            },
            onFeedbackTextChange = { text ->
                viewModel.dispatch(MatchOverlayIntent.UpdateFeedbackText(text))
            },
            onLanguageChange = { newLang ->
                Locale.setDefault(newLang.toLocale())
                LanguagePrefs.save(newLang.code)
                viewModel.dispatch(MatchOverlayIntent.ChangeLanguage(newLang))
            },
            updateState = uiState.value.updateState,
        )

        // Poll for activation requests and bring the window to the front
        LaunchedEffect(Unit, ActivationPoller(windowScope, activationFlag))
    }
}

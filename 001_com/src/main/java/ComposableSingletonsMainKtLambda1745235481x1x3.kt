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
import com.solsario.shared.core.config.Language
import java.awt.Dimension
import java.util.Locale

internal class ComposableSingletonsMainKtLambda1745235481x1x3(
    private val viewModel: MatchOverlayViewModel,
    private val isCoachingSessionActive: Boolean,
    private val isSearching: Boolean,
    private val uiState: State<MatchOverlayUiState>,
    private val activationFlag: MutableState<Boolean>,
) : (@Composable FrameWindowScope.() -> Unit) {

    @Composable
    override fun invoke(windowScope: FrameWindowScope) {
        // Keep the window from being shrunk below a usable size.
        windowScope.window.minimumSize = Dimension(500, 600)
        val onSelectReference = remember(viewModel) { ComposableSingletonsMainKtLambda1745235481x1x3x1x1(viewModel) }
        val onStopCoaching = remember(viewModel) { { viewModel.dispatch(MatchOverlayIntent.StopCoaching) } }
        val onRateItemization = remember(viewModel) { { stars: Int -> viewModel.dispatch(MatchOverlayIntent.RateItemization(stars)) } }
        val onRateAdvice = remember(viewModel) { { stars: Int -> viewModel.dispatch(MatchOverlayIntent.RateAdvice(stars)) } }
        val onSubmitSurvey = remember(viewModel) { { viewModel.dispatch(MatchOverlayIntent.SubmitSessionSurvey) } }
        val onSkipSurvey = remember(viewModel) { { viewModel.dispatch(MatchOverlayIntent.SkipSessionSurvey) } }
        val onFeedbackText = remember(viewModel) { { text: String -> viewModel.dispatch(MatchOverlayIntent.UpdateFeedbackText(text)) } }
        val onLanguageChange = remember { { lang: Language ->
            Locale.setDefault(lang.toLocale())
            LanguagePrefs.save(lang.code)
        } }
        LobbyScreen(
            onSelectReference,
            isCoachingSessionActive,
            isSearching,
            uiState.value.betaCheckState,
            uiState.value.betaErrorDismissed,
            uiState.value.dailyCoachingSec,
            uiState.value.dailyCapSec,
            onStopCoaching,
            uiState.value.language,
            uiState.value.showPostSessionRating,
            uiState.value.sessionRated,
            uiState.value.sessionFeedbackText,
            uiState.value.itemizationRatingDraft,
            uiState.value.adviceRatingDraft,
            onRateItemization,
            onRateAdvice,
            onSubmitSurvey,
            onSkipSurvey,
            onFeedbackText,
            onLanguageChange,
            uiState.value.updateState,
        )

        // Keyed on Unit, so the effect starts once for this composition.
        val activate = remember(windowScope) { ComposableSingletonsMainKtLambda1745235481x1x3x9x1(windowScope, activationFlag) }
        LaunchedEffect(Unit, activate)
    }
}

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.window.FrameWindowScope

import com.solsario.app.OverlayContent
import com.solsario.app.viewmodel.MatchOverlayUiState
import com.solsario.app.viewmodel.MatchOverlayViewModel

import kotlinx.coroutines.delay

class ComposableSingletonsMainKtLambda1745235481x1x5(
    private val viewModel: MatchOverlayViewModel,
    private val uiState: State<MatchOverlayUiState>,
) : @Composable FrameWindowScope.() -> Unit {
    @Composable
    override fun invoke(scope: FrameWindowScope) {
        scope.window.focusableWindowState = false
        scope.window.isAutoRequestFocus = false
        val isOverInteractiveElement = remember { mutableStateOf(false) }
        val state = readUiState(uiState)

        LaunchedEffect(isOverInteractiveElement.value) {
            val awtWindow = scope.window
            if (isOverInteractiveElement.value) {
                WindowPassthrough.disablePassthrough(awtWindow)
            } else {
                WindowPassthrough.enablePassthrough(awtWindow)
            }
        }

        // Keep re-asserting the overlay as topmost: five attempts with
        // increasing delays, then once every second.
        LaunchedEffect(Unit) {
            if (forceOverlayTopmostEnabled) {
                log.d("forceOverlayTopmost enabled — applying window level + collection behavior")
                // Phase 1: Rapid reapplication (startup bursts)
                repeat(5) { idx ->
                    delay(300L * (idx + 1))
                    WindowPassthrough.forceTopmost(scope.window)
                    log.d("forceTopmost attempt ${idx + 1}/5")
                }
                // Phase 2: Steady-state reapplication
                while (true) {
                    delay(1_000)
                    WindowPassthrough.forceTopmost(scope.window)
                    scope.window.toFront()
                    if (!isOverInteractiveElement.value) {
                        WindowPassthrough.enablePassthrough(scope.window)
                    }
                }
            } else {
                log.d("forceOverlayTopmost DISABLED (PUNCH_FORCE_OVERLAY_TOPMOST=false)")
            }
        }

        OverlayContent(
            state = state,
            onIntent = viewModel::dispatch,
            onInteractiveStateChanged = { isOverInteractiveElement.value = it },
        )
    }

    private fun readUiState(uiState: State<MatchOverlayUiState>): MatchOverlayUiState = uiState.value
}

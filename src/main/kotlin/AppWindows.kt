/*
 * Builds the desktop app's windows from the view model's UI state: a centred 500 by 700 main
 * window that is always shown, and a borderless, transparent, always-on-top side window along the
 * right edge while the match state is Active, Error or UnsupportedRegion. Both windows read one
 * collected uiState, and they are placed on the screen under the pointer. The overlay writes back
 * through dispatch and a callback that sets a shared flag. Closing the main window ends the
 * process, while closing the overlay dispatches MatchEnded.
 */
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.res.useResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState

import com.solsario.app.OverlayContent
import com.solsario.app.viewmodel.MatchOverlayIntent
import com.solsario.app.viewmodel.MatchOverlayViewModel
import com.solsario.shared.core.usecase.MatchState

import java.awt.GraphicsEnvironment
import java.awt.MouseInfo

import javax.imageio.ImageIO

import kotlin.system.exitProcess

import org.koin.compose.koinInject

/**
 * Holds the composable that the application entry point runs inside its ApplicationScope.
 */
internal object AppWindows {
    /**
     * Positions are recomputed on each recomposition. For example, a 1920 by 1080 screen at origin
     * 0,0 puts the main window at x = (1920 - 500) / 2 = 710 and y = (1080 - 700) / 2 = 190.
     */
    val content: @Composable ApplicationScope.() -> Unit = {
        val viewModel = koinInject<MatchOverlayViewModel>()
        val uiStateHolder = viewModel.uiState.collectAsState()
        val uiState by uiStateHolder
        val matchState = uiState.matchState
        val isCoachingSessionActive = matchState !is MatchState.Lobby
        val isSearching = matchState is MatchState.Searching
        val isOverlayMode = matchState is MatchState.Active ||
                matchState is MatchState.Error ||
                matchState is MatchState.UnsupportedRegion

        // Use the screen the pointer is on, falling back to the default screen.
        val pointerInfo = MouseInfo.getPointerInfo()
        val screenDevice = pointerInfo?.device
            ?: GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice
        val screenBounds = screenDevice.defaultConfiguration.bounds
        // AWT bounds are already in logical pixels, which Compose takes as dp.
        val screenWidthDp = screenBounds.width
        val screenHeightDp = screenBounds.height

        // Overlay sits flush to the right edge with a small margin.
        val overlayWidthDp = 350
        val overlayMarginDp = 16
        val overlayX = screenBounds.x + screenWidthDp - overlayWidthDp - overlayMarginDp
        val overlayY = 32
        val overlayHeight = screenHeightDp - overlayY * 2

        val activationFlag = remember { mutableStateOf(false) }

        val mainWindowState = rememberWindowState(
            position = WindowPosition(
                x = (screenBounds.x + (screenWidthDp - 500) / 2).dp,
                y = (screenBounds.y + (screenHeightDp - 700) / 2).dp,
            ),
            width = 500.dp,
            height = 700.dp,
        )

        val iconImage = useResource("icon.png") {
            // useResource opens the classpath stream and closes it after this block, so decoding
            // must finish inside it.
            ImageIO.read(it).toComposeImageBitmap()
        }

        Window(
            onCloseRequest = { exitProcess(0) },
            state = mainWindowState,
            visible = true,
            title = "Punch — Coach",
            icon = BitmapPainter(iconImage),
            content = { LobbyWindowContent(
                viewModel,
                isCoachingSessionActive,
                isSearching,
                uiStateHolder,
                activationFlag,
            ).invoke(this) },
        )

        if (isOverlayMode) {
            // This state is only remembered while overlay mode lasts, so each new overlay uses
            // fresh coordinates. On a 1920 by 1080 screen, x = 1920 - 350 - 16 = 1554 and height =
            // 1080 - 2 * 32 = 1016.
            val overlayWindowState = rememberWindowState(
                position = WindowPosition(
                    x = overlayX.dp,
                    y = (screenBounds.y + overlayY).dp,
                ),
                width = overlayWidthDp.dp,
                height = overlayHeight.dp,
            )
            // Closing does not remove the window directly; it stays composed until the state
            // leaves the three overlay cases.
            Window(
                onCloseRequest = { viewModel.dispatch(MatchOverlayIntent.MatchEnded) },
                state = overlayWindowState,
                visible = true,
                title = "Punch — Overlay",
                undecorated = true,
                transparent = true,
                alwaysOnTop = true,
            ) {
                // The overlay window never takes focus on its own.
                window.focusableWindowState = false
                window.isAutoRequestFocus = false

                // The flag is remembered inside the overlay, so it starts false each time the
                // overlay opens. The holder itself is handed to both effects.
                val isOverInteractiveElementHolder = remember { mutableStateOf(false) }
                // The delegate lets the callback below assign the flag with plain syntax.
                var isOverInteractiveElement by isOverInteractiveElementHolder

                // Keyed on the flag, so each change cancels the running effect and starts a new
                // one.
                LaunchedEffect(
                    isOverInteractiveElement,
                    OverlayPassthroughEffect(this, isOverInteractiveElementHolder),
                )

                // Keyed on Unit, so it starts once when the overlay enters composition and is
                // cancelled when it leaves.
                LaunchedEffect(
                    Unit,
                    OverlayTopmostLoop(this, isOverInteractiveElementHolder),
                )

                // The third argument feeds the flag, and any change to it restarts the effect
                // keyed on it above.
                OverlayContent(
                    uiState,
                    ViewModelDispatch(viewModel),
                    { active -> isOverInteractiveElement = active },
                )
            }
        }
    }
}

/*
 * Keeps the overlay window above others when the topmost flag is on. It applies forceTopmost five
 * times after delays of 300 to 1500 ms (4.5 s in total), then every 10 seconds reapplies it,
 * raises the window and restores click passthrough.
 */
import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Overlay topmost loop — retries forceTopmost five times with growing delays, then re-applies it periodically.
 * Gated by the PUNCH_FORCE_OVERLAY_TOPMOST flag.
 */
internal class OverlayTopmostLoop(
    private val windowScope: FrameWindowScope,
    private val isOverInteractiveElement: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (!forceOverlayTopmostEnabled) {
            println("[Overlay] forceOverlayTopmost DISABLED (PUNCH_FORCE_OVERLAY_TOPMOST=false)")
            return
        }
        println("[Overlay] forceOverlayTopmost enabled — applying window level + collection behavior")
        repeat(5) { attempt ->
            delay(300L * (attempt + 1))
            WindowPassthrough.forceTopmost(windowScope.window)
            println("[Overlay] forceTopmost attempt ${attempt + 1}/5")
        }
        // Runs until the coroutine is cancelled; delay is where cancellation takes effect.
        while (true) {
            delay(10_000)
            WindowPassthrough.forceTopmost(windowScope.window)
            windowScope.window.toFront()
            // Passthrough is re-enabled only when isOverInteractiveElement is false; otherwise the
            // window is left as it is until a later pass.
            if (!isOverInteractiveElement.value) {
                WindowPassthrough.enablePassthrough(windowScope.window)
            }
        }
    }
}

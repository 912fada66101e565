import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope

import kotlinx.coroutines.CoroutineScope

/**
 * Overlay mouse passthrough: clicks reach the card under the pointer, and the game everywhere else.
 */
internal class OverlayPassthroughEffect(
    private val windowScope: FrameWindowScope,
    private val isOverInteractiveElement: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {

    /**
     * Runs once per launch, not in a loop. The caller keys it on the hover flag, so each change
     * applies the matching mode once.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        if (isOverInteractiveElement.value) {
            WindowPassthrough.disablePassthrough(windowScope.window)
        } else {
            WindowPassthrough.enablePassthrough(windowScope.window)
        }
    }
}

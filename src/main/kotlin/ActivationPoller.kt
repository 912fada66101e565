/*
 * Loops forever in a coroutine, every 500 ms moving a pending activationRequested signal into
 * activationFlag, then raising the window and clearing that flag.
 */
import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Polls for activation requests and brings the window to the front.
internal class ActivationPoller(
    private val windowScope: FrameWindowScope,
    private val activationFlag: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (true) {
            if (activationRequested) {
                // Cleared first, so each request leads to a single toFront call.
                activationRequested = false
                activationFlag.value = true
            }

            if (activationFlag.value) {
                windowScope.window.toFront()
                activationFlag.value = false
            }

            delay(500)
        }
    }
}

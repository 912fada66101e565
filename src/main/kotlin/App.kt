import androidx.compose.runtime.Composable
import androidx.compose.ui.window.ApplicationScope

/**
 * The whole program's UI: the coach window with the lobby, and the overlay while a match is on.
 */
@Composable
fun ApplicationScope.App() {
    // Both windows are built by AppWindows.content.
    AppWindows.content(this)
}

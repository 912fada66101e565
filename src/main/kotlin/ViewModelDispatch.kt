/*
 * Wraps a MatchOverlayViewModel as a plain intent callback, forwarding each intent unchanged to
 * its dispatch method.
 */
import com.solsario.app.viewmodel.MatchOverlayIntent
import com.solsario.app.viewmodel.MatchOverlayViewModel

// Function reference to MatchOverlayViewModel.dispatch.
internal class ViewModelDispatch(
    private val viewModel: MatchOverlayViewModel
) : (MatchOverlayIntent) -> Unit {
    override fun invoke(intent: MatchOverlayIntent) {
        viewModel.dispatch(intent)
    }
}

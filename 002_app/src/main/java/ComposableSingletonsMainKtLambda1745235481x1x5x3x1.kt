import com.solsario.app.viewmodel.MatchOverlayIntent
import com.solsario.app.viewmodel.MatchOverlayViewModel

// Function reference to MatchOverlayViewModel.dispatch, handed to the overlay.
internal class ComposableSingletonsMainKtLambda1745235481x1x5x3x1(
    private val viewModel: MatchOverlayViewModel
) : (MatchOverlayIntent) -> Unit {
    override fun invoke(intent: MatchOverlayIntent) {
        viewModel.dispatch(intent)
    }
}

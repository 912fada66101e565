import com.solsario.app.viewmodel.MatchOverlayIntent
import com.solsario.app.viewmodel.MatchOverlayViewModel

// Function reference to MatchOverlayViewModel.dispatch.
internal class ComposableSingletonsMainKtLambda1745235481x1x3x1x1(
    private val viewModel: MatchOverlayViewModel
) : (MatchOverlayIntent) -> Unit {
    override fun invoke(intent: MatchOverlayIntent) {
        viewModel.dispatch(intent)
    }
}

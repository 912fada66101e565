// The overlay's dispatch is the same function reference to MatchOverlayViewModel.dispatch as the lobby's.
internal typealias ComposableSingletonsMainKtLambda1745235481x1x5x3x1 = ComposableSingletonsMainKtLambda1745235481x1x3x1x1

package com.solsario.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import com.solsario.app.theme.PunchColors
import com.solsario.app.viewmodel.MatchOverlayIntent
import com.solsario.app.viewmodel.MatchOverlayUiState
import com.solsario.shared.core.engine.role.RoleAdvice
import com.solsario.shared.core.i18n.StringsProvider
import com.solsario.shared.core.usecase.MatchState
import com.solsario.shared.datamodels.layerzero.LayerZeroResponse
import kotlinx.coroutines.delay
import org.koin.compose.koinInject

// ─── Pieces of OverlayContent ───────────────────────────────────────────────

/** How long an advice card stays before it dismisses itself. */
private const val ADVICE_VISIBLE_MS = 20_000L

/** How long the error card stays before it hides itself. */
private const val ERROR_VISIBLE_MS = 10_000L

/** Reports when the pointer enters or leaves an interactive element, so the overlay stops passing clicks through. */
internal suspend fun PointerInputScope.reportHover(onHover: (Boolean) -> Unit) {
    // Loops until pointer input is cancelled, ignoring every other event type.
    awaitPointerEventScope {
        while (true) {
            when (awaitPointerEvent().type) {
                PointerEventType.Enter -> onHover(true)
                PointerEventType.Exit -> onHover(false)
            }
        }
    }
}

/** Label of the build card toggle. */
@Composable
internal fun RowScope.BuildToggleLabel(uiState: MatchOverlayUiState) {
    val strings: StringsProvider = koinInject()
    // ▲ while the build card is shown on demand, ▼ otherwise.
    val arrow = if (uiState.showBuildCardOnDemand) "▲" else "▼"
    Text("${strings["overlay_build_plan_header"]} $arrow", style = MaterialTheme.typography.labelSmall)
}

/** The strategy card is shown once: as soon as advices take the overlay, it counts as consumed. */
internal suspend fun consumeStrategyOnAdvices(
    visibleAdvices: List<RoleAdvice>,
    uiState: MatchOverlayUiState,
    dispatch: (MatchOverlayIntent) -> Unit,
) {
    // Only an Active state carries a strategy. Every other state counts as none.
    val hasStrategy = (uiState.matchState as? MatchState.Active)?.macroStrategy != null
    // All three must hold. The strategyConsumed check stops repeat dispatches once the state
    // records it.
    if (visibleAdvices.isNotEmpty() && hasStrategy && !uiState.strategyConsumed) {
        dispatch(MatchOverlayIntent.StrategyConsumed)
    }
}

/** Body of the strategy card. */
@Composable
internal fun ColumnScope.StrategyCardBody(strategy: LayerZeroResponse) {
    val strings: StringsProvider = koinInject()
    Text(
        strings["overlay_strategy_header"],
        color = PunchColors.accent,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.padding(start = 12.dp, top = 12.dp, end = 12.dp),
    )
    // Each of the three fields is optional and shown only when present. The spacer closes the
    // card.
    strategy.strategicPlan?.let {
        Text(it, color = Color.White, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp))
    }
    strategy.itemizationAdvice?.let {
        Text(it, color = PunchColors.textGreen, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 12.dp))
    }
    strategy.riskLevel?.let {
        Text("⚠ $it", color = PunchColors.textOrange, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(horizontal = 12.dp))
    }
    Spacer(Modifier.height(12.dp))
}

/** An advice card dismisses itself after a while. */
internal suspend fun dismissAdviceLater(dispatch: (MatchOverlayIntent) -> Unit, advice: RoleAdvice) {
    // If the calling effect is cancelled within 20 s, nothing is dispatched.
    delay(ADVICE_VISIBLE_MS)
    dispatch(MatchOverlayIntent.DismissAdvice(advice.id))
}

/** Body of an advice card. */
@Composable
internal fun ColumnScope.AdviceCardBody(advice: RoleAdvice) {
    // The whole card body is the message, with a 12 dp padding.
    Text(advice.message, color = Color.White, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(12.dp))
}

/** The error card hides itself after a while. */
internal suspend fun hideErrorLater(visible: MutableState<Boolean>) {
    // If the calling effect is cancelled within 10 s, the card stays as it is.
    delay(ERROR_VISIBLE_MS)
    visible.value = false
}

/** Body of the error card, with its close button. */
@Composable
internal fun ColumnScope.ErrorCardBody(state: MatchState.Error, visible: MutableState<Boolean>) {
    Row(modifier = Modifier.fillMaxWidth().padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(state.message, color = Color.White, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
        // The close button and the timer both only set visible to false, so either may act first.
        TextButton(onClick = { visible.value = false }) { Text("✕", color = Color.White) }
    }
}

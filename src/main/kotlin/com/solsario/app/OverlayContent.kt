/*
 * Renders the in-match overlay from a MatchOverlayUiState by branching on its matchState. An
 * active match stacks right-aligned cards for the build plan, a strategy summary and role advices.
 * An error shows a temporary card, and an unsupported region shows an explanatory card. User
 * actions leave only through the dispatch callback as MatchOverlayIntent values, and hover over
 * the build toggle is reported through onInteractiveHoverChanged. Dismissal and strategy
 * consumption run as launched effects that receive dispatch, so the next uiState decides which
 * cards remain. Text comes from a StringsProvider resolved through Koin, so this must be composed
 * inside a Koin context.
 */
package com.solsario.app

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.ui.tooling.preview.Preview
import com.solsario.app.viewmodel.MatchOverlayIntent
import com.solsario.app.viewmodel.MatchOverlayUiState
import com.solsario.shared.core.i18n.StringsProvider
import com.solsario.shared.core.usecase.MatchState
import com.solsario.shared.datamodels.advice.BuildStepDto
import org.koin.compose.koinInject

/**
 * Stateless apart from remembered error visibility: everything shown is derived from uiState on
 * each recomposition, and changes go back through dispatch rather than being applied locally.
 */
@Composable
fun OverlayContent(
    uiState: MatchOverlayUiState,
    dispatch: (MatchOverlayIntent) -> Unit,
    onInteractiveHoverChanged: (Boolean) -> Unit = {}
) {

    MaterialTheme {

        // Resolved inside the theme so every branch below can share one provider for localized
        // text.
        val stringsProvider: StringsProvider = koinInject()

        // States other than Active, Error and UnsupportedRegion fall to the empty else branch, so
        // the overlay draws nothing for them.
        when (val state = uiState.matchState) {
            is MatchState.Active -> {
                val strategy = state.macroStrategy
                // An advice survives only if it has not been dismissed, has a non-blank message
                // and has no "_objective_" in its id. For example, ids "a_build_1",
                // "a_objective_2" and "a_lane_3" with "a_lane_3" dismissed leave only "a_build_1".
                val visibleAdvices = state.roleAdvices.filter { !uiState.dismissedAdviceIds.contains(it.id) && it.message.isNotBlank() && !it.id.contains("_objective_") }

                // End alignment pins every card to the right edge, and the zero bottom padding
                // lets the column hug its content.
                Column(
                    modifier = Modifier
                        .padding(start = 32.dp, top = 32.dp, end = 32.dp, bottom = 0.dp)
                        .wrapContentHeight(),
                    horizontalAlignment = Alignment.End,
                    verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.Top)
                ) {
                    val buildPlan = strategy?.buildPlan
                    // The safe call plus "== true" treats a null strategy, a null plan and an
                    // empty plan alike, so the toggle only appears when there are steps to show.
                    if (buildPlan?.isNotEmpty() == true) {
                        TextButton(
                            onClick = { dispatch(MatchOverlayIntent.ToggleBuildCard) },
                            modifier = Modifier.pointerInput(Unit) { reportHover(onInteractiveHoverChanged) },
                            colors = ButtonDefaults.textButtonColors(
                                contentColor = Color(0xFFA5D6A7)
                            ),
                            contentPadding = PaddingValues(0.dp)
                        ) {
                            BuildToggleLabel(uiState)
                        }
                    }
                    // Show the build card when shown automatically or requested on demand
                    if (buildPlan?.isNotEmpty() == true && (state.showBuildCard || uiState.showBuildCardOnDemand)) {
                        // Without game data the version falls back to an empty string, and
                        // BuildPlanCard then skips icon loading for every step.
                        val gameVersion = state.data.gameData?.gameVersion ?: ""
                        BuildPlanCard(buildPlan, stringsProvider, gameVersion)
                    }

                    // 2. Run an effect whenever the visible advices change
                    LaunchedEffect(visibleAdvices) { consumeStrategyOnAdvices(visibleAdvices, uiState, dispatch) }

                    // 3. Render Strategy Card if no other advices are visible
                    if (strategy != null && visibleAdvices.isEmpty() && !uiState.strategyConsumed) {
                        Card(
                            modifier = Modifier.width(300.dp),
                            colors = CardDefaults.cardColors(
                                containerColor = Color(0xFF6200EE).copy(alpha = 0.8f)
                            )
                        ) { StrategyCardBody(strategy) }
                    }

                    // 4. Render Advice Cards (Main overlay UI)
                    visibleAdvices.forEach { advice ->
                        val backgroundColor = (if (advice.id.contains("_build_")) {
                            Color(0xFF2E7D32)
                        } else {
                            Color(0xFFE65100)
                        }).copy(alpha = 0.8f)

                        // Keyed on the advice id, the timer-style effect keeps running across
                        // recompositions. It restarts only if the advice in this slot changes id
                        // and is cancelled once the card leaves composition.
                        LaunchedEffect(advice.id) { dismissAdviceLater(dispatch, advice) }

                        Card(
                            modifier = Modifier.width(300.dp),
                            colors = CardDefaults.cardColors(
                                containerColor = backgroundColor
                            )
                        ) { AdviceCardBody(advice) }
                    }
                }
            }

            is MatchState.Error -> {
                // Remembered without a key, so the flag lives as long as this Error branch stays
                // in composition and resets to true only after the branch leaves and returns.
                val visible = remember { mutableStateOf(true) }
                // Keyed on the error state, so a different error instance relaunches the effect
                // with the same visibility holder.
                LaunchedEffect(state) { hideErrorLater(visible) }

                if (visible.value) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 32.dp, top = 0.dp, end = 32.dp, bottom = 0.dp),
                        horizontalAlignment = Alignment.End,
                        verticalArrangement = Arrangement.Top
                    ) {
                        // The body receives the same holder, so both the effect and the card
                        // content can act on one visibility flag.
                        Card(
                            colors = CardDefaults.cardColors(
                                containerColor = Color.Red.copy(alpha = 0.8f)
                            )
                        ) { ErrorCardBody(state, visible) }
                    }
                }
            }

            is MatchState.UnsupportedRegion -> {
                // The region code is passed along with the name, but only the name appears in the
                // card text.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 32.dp, top = 0.dp, end = 32.dp, bottom = 0.dp),
                    horizontalAlignment = Alignment.End,
                    verticalArrangement = Arrangement.Top
                ) { UnsupportedRegionCard(state.regionName, state.regionCode, stringsProvider) }
            }

            else -> {}
        }
    }
}

/**
 * Lists the plan steps in list order, numbering each row with the step's own step field rather
 * than its position in the list.
 */
@Composable
private fun BuildPlanCard(buildPlan: List<BuildStepDto>, stringsProvider: StringsProvider, gameVersion: String = "") {
    Card(
        modifier = Modifier.width(260.dp).padding(vertical = 2.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color(0xFF1B5E20).copy(alpha = 0.85f)
        )
    ) {
        Column(
            modifier = Modifier.padding(8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            val headerText = stringsProvider.get("overlay_build_plan_header")
            Text(
                text = headerText,
                color = Color(0xFFA5D6A7),
                style = MaterialTheme.typography.labelSmall
            )
            Spacer(modifier = Modifier.height(4.dp))
            buildPlan.forEach { step ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Text(
                        text = "${step.step}.",
                        color = Color(0xFFA5D6A7),
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.width(18.dp)
                    )
                    // Item icon, falling back to a numbered badge if it can't be loaded
                    if (step.itemId > 0 && gameVersion.isNotEmpty()) {
                        // Called during composition; a null result switches the row to the
                        // numbered badge below instead of an image.
                        val iconBitmap = loadItemIcon(step.itemId, gameVersion)
                        if (iconBitmap != null) {
                            Image(
                                bitmap = iconBitmap,
                                contentDescription = step.item,
                                modifier = Modifier
                                    .size(24.dp)
                                    .padding(end = 4.dp)
                            )
                        } else {
                            // The badge takes the same 24 dp footprint as an icon, so rows with
                            // and without images stay aligned.
                            Box(
                                modifier = Modifier
                                    .size(24.dp)
                                    .padding(end = 4.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Box(
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .background(
                                            Color(0xFF2E7D32).copy(alpha = 0.6f),
                                            MaterialTheme.shapes.small
                                        )
                                )
                                Text(
                                    text = "${step.step}",
                                    color = Color.White,
                                    fontSize = 10.sp,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }
                    } else {
                        Spacer(modifier = Modifier.width(4.dp))
                    }
                    // Weight makes the name take the remaining row width after the number and
                    // icon, and a long name is cut to one line with an ellipsis.
                    Text(
                        text = step.item,
                        color = Color.White,
                        style = MaterialTheme.typography.bodySmall,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    }
}

@Composable
private fun UnsupportedRegionCard(
    regionName: String,
    regionCode: String,
    stringsProvider: StringsProvider
) {
    val title = stringsProvider.get("region_unsupported_title")
    // The region name is passed as a format argument, so the body string is expected to contain a
    // placeholder for it.
    val body = stringsProvider.get("region_unsupported_body", regionName)
    val hint = stringsProvider.get("region_unsupported_hint")
    val disclaimer = stringsProvider.get("overlay_disclaimer")

    // The outer column centers the card within a fixed 300 dp width, matching the other overlay
    // cards.
    Column(
        modifier = Modifier.width(300.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
    Card(
        modifier = Modifier.width(300.dp).padding(vertical = 4.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color(0xFF1A1A2E).copy(alpha = 0.92f)
        ),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = "🎮",
                fontSize = 36.sp
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = title,
                color = Color(0xFFE0D98C),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = body,
                color = Color.White.copy(alpha = 0.85f),
                textAlign = TextAlign.Center,
                lineHeight = 18.sp,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = hint,
                color = Color.White.copy(alpha = 0.5f),
                fontSize = 10.sp,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = disclaimer,
                color = Color.White.copy(alpha = 0.5f),
                fontSize = 9.sp,
                lineHeight = 11.sp,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelSmall
            )
        }
        }
    }
}

@Composable
@Preview
fun UnsupportedRegionCardPreview() {
    // Like OverlayContent, the preview resolves its strings through Koin, so it renders only where
    // a StringsProvider is registered.
    val stringsProvider: StringsProvider = koinInject()

    UnsupportedRegionCard("", "", stringsProvider)
}

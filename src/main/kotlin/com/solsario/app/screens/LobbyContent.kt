/*
 * Draws the lobby from state passed in by the caller. Every user action goes out either as a
 * MatchOverlayIntent through dispatch or through an optional callback, which does nothing when
 * null. The stop dialog, volume and legal toggle are MutableStates owned by the caller and written
 * directly here. A stop request goes through a confirmation dialog, while cancelling a search
 * stops at once.
 */
package com.solsario.app.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.NonSkippableComposable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.solsario.app.viewmodel.BetaCheckState
import com.solsario.app.viewmodel.MatchOverlayIntent
import com.solsario.shared.core.config.Language
import com.solsario.shared.core.i18n.StringsProvider
import com.solsario.shared.core.update.UpdateState
import com.solsario.shared.core.voice.VoiceManager
import finalboss.composeapp.generated.resources.Res
import finalboss.composeapp.generated.resources.logo
import org.jetbrains.compose.resources.painterResource

/** Session ratings sent by the lobby's good / bad buttons. */
private const val RATING_GOOD = 1
/**
 * Positive and negative values passed to onRateSession; the lobby sends no other rating.
 */
private const val RATING_BAD = -1

/**
 * The lobby: update banner, beta-access status, start / cancel / stop coaching, today's coaching time,
 * the rating of the last session, language, voice volume and the legal notes.
 */
@Composable
fun LobbyContent(
    showStopDialog: MutableState<Boolean>,
    onStopCoaching: (() -> Unit)?,
    strings: StringsProvider,
    stopColor: Color,
    accentColor: Color,
    isCoachingActive: Boolean,
    isSearching: Boolean,
    betaCheckState: BetaCheckState?,
    updateState: UpdateState?,
    surfaceElevated: Color,
    showPostSessionRating: Boolean,
    sessionRated: Boolean,
    dailyCoachingSec: Int,
    dailyCapSec: Int,
    betaErrorDismissed: Boolean,
    dispatch: (MatchOverlayIntent) -> Unit,
    language: Language?,
    onLanguageChange: ((Language) -> Unit)?,
    voiceManager: VoiceManager,
    volume: MutableState<Float>,
    sessionFeedbackText: String?,
    onFeedbackTextChange: ((String) -> Unit)?,
    onRateSession: ((Int) -> Unit)?,
    legalExpanded: MutableState<Boolean>,
) {
    // One Modifier chain reused by every panel, so each section gets the same background, corners
    // and inner padding. Padding comes after background, so it pads inside the coloured area.
    val section = Modifier.fillMaxWidth().background(surfaceElevated, RoundedCornerShape(12.dp)).padding(16.dp)
    // The whole lobby scrolls as one column, so panels that appear, such as the update banner or
    // rating, push the rest down instead of being clipped.
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Image(painterResource(Res.drawable.logo), contentDescription = null, modifier = Modifier.size(72.dp))
        Text(strings["lobby_title"], style = MaterialTheme.typography.headlineMedium, color = accentColor)
        Text(strings["lobby_version"], style = MaterialTheme.typography.labelSmall, color = Color.Gray)

        // Emits nothing when there is no update or the state is Idle, so no empty section appears.
        UpdateBanner(updateState, strings, dispatch, accentColor, section)

        // Beta access, then coaching controls behind it
        Column(section, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            when (betaCheckState) {
                // A null state is shown as a check in progress, the same as Loading.
                null, BetaCheckState.Loading -> Text(strings["lobby_checking_access"])
                is BetaCheckState.Approved -> Text(strings.get("lobby_welcome", betaCheckState.summonerName))
                is BetaCheckState.Denied -> {
                    Text(strings["lobby_beta_denied"], color = stopColor, textAlign = TextAlign.Center)
                    betaCheckState.reason?.let { Text(it, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center) }
                }
                // Only this state and Error offer a retry; Denied has no retry button.
                BetaCheckState.NoLeagueClient -> {
                    Text(strings["lobby_no_league_client"], textAlign = TextAlign.Center)
                    TextButton(onClick = { dispatch(MatchOverlayIntent.RetryBetaCheck) }) { Text(strings["lobby_retry"]) }
                }
                is BetaCheckState.Error -> if (!betaErrorDismissed) {
                    Text(strings["beta_check_failed"], color = stopColor)
                    Text(betaCheckState.message, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(onClick = { dispatch(MatchOverlayIntent.RetryBetaCheck) }) { Text(strings["lobby_retry"]) }
                        TextButton(onClick = { dispatch(MatchOverlayIntent.DismissBetaError) }) { Text(strings["update_dismiss_button"]) }
                    }
                }
            }
            // Coaching controls appear only after approval. A running search takes precedence over
            // active coaching, and the start button shows only when neither applies.
            if (betaCheckState is BetaCheckState.Approved) {
                when {
                    isSearching -> {
                        Text(strings["lobby_waiting_match"])
                        // Cancelling a search calls onStopCoaching directly, without the
                        // confirmation dialog that the stop button opens.
                        OutlinedButton(onClick = { onStopCoaching?.invoke() }) { Text(strings["lobby_cancel_coaching"]) }
                    }
                    isCoachingActive -> {
                        Text(strings["lobby_coaching_active"], color = accentColor)
                        // Stopping an active session only opens the dialog; the stop itself
                        // happens in the dialog's confirm button.
                        Button(
                            onClick = { showStopDialog.value = true },
                            colors = ButtonDefaults.buttonColors(containerColor = stopColor),
                        ) { Text(strings["lobby_stop_coaching"]) }
                    }
                    else -> {
                        Button(onClick = { dispatch(MatchOverlayIntent.StartCoaching) }) { Text(strings["lobby_start_coaching"]) }
                        Text(strings["lobby_info_text"], style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
                    }
                }
            }
            // Whole minutes, rounded down by integer division: 150 s of a 600 s cap shows as 2 of
            // 10.
            Text(strings.get("lobby_coaching_today", dailyCoachingSec / 60, dailyCapSec / 60), style = MaterialTheme.typography.bodySmall)
            // The ratio is clamped to 0..1, and a zero or negative cap shows an empty bar instead
            // of dividing by zero. For example, 900 s of a 600 s cap fills the bar.
            LinearProgressIndicator(
                progress = { if (dailyCapSec > 0) (dailyCoachingSec.toFloat() / dailyCapSec).coerceIn(0f, 1f) else 0f },
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // The rating panel disappears once the session is rated, whatever showPostSessionRating
        // says.
        if (showPostSessionRating && !sessionRated) {
            Column(section, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(strings["lobby_session_rating_title"])
                OutlinedTextField(
                    value = sessionFeedbackText.orEmpty(),
                    onValueChange = { onFeedbackTextChange?.invoke(it) },
                    label = { Text(strings["lobby_feedback_label"]) },
                    placeholder = { Text(strings["lobby_feedback_hint"]) },
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { onRateSession?.invoke(RATING_GOOD) }) { Text(strings["lobby_session_rating_good"]) }
                    OutlinedButton(onClick = { onRateSession?.invoke(RATING_BAD) }) { Text(strings["lobby_session_rating_bad"]) }
                }
            }
        }

        Column(section, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(strings["lobby_settings_title"], style = MaterialTheme.typography.titleSmall, color = accentColor)
            Text(strings["lobby_language_label"], style = MaterialTheme.typography.labelMedium)
            listOf(Language.ENGLISH to "lobby_lang_english", Language.SPANISH to "lobby_lang_spanish").forEach { (option, key) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Clicking the language already selected does nothing, so onLanguageChange
                    // fires only on a real change.
                    RadioButton(selected = language == option, onClick = { if (language != option) onLanguageChange?.invoke(option) })
                    Text(strings[key])
                }
            }
            Text(strings["lobby_volume_label"], style = MaterialTheme.typography.labelMedium)
            // The slider uses its default 0..1 range. Each move updates both the held volume and
            // the voice manager, so the level applies while dragging.
            Slider(value = volume.value, onValueChange = {
                volume.value = it
                voiceManager.volume = it
            })
        }

        // Toggles the caller-owned flag; the arrow in the label shows its current state.
        TextButton(onClick = { legalExpanded.value = !legalExpanded.value }) {
            Text((if (legalExpanded.value) "▲ " else "▼ ") + strings["lobby_disclaimer_suggestions"], style = MaterialTheme.typography.labelSmall)
        }
        if (legalExpanded.value) {
            Text(strings["lobby_disclaimer_riot"], style = MaterialTheme.typography.labelSmall, color = Color.Gray, textAlign = TextAlign.Center)
        }
    }

    // Drawn outside the scrolling column. Dismissing by clicking outside or pressing No only
    // clears the flag; Yes clears it and then stops coaching.
    if (showStopDialog.value) {
        AlertDialog(
            onDismissRequest = { showStopDialog.value = false },
            title = { Text(strings["lobby_stop_confirm_title"]) },
            text = { Text(strings["lobby_stop_confirm_body"]) },
            confirmButton = {
                TextButton(onClick = {
                    showStopDialog.value = false
                    onStopCoaching?.invoke()
                }) { Text(strings["lobby_stop_confirm_yes"], color = stopColor) }
            },
            dismissButton = { TextButton(onClick = { showStopDialog.value = false }) { Text(strings["lobby_stop_confirm_no"]) } },
        )
    }
}

/** The update banner: offer, download progress, install and errors. Not skippable: the strings change in place on a language change. */
@Composable
@NonSkippableComposable
private fun UpdateBanner(
    updateState: UpdateState?,
    strings: StringsProvider,
    dispatch: (MatchOverlayIntent) -> Unit,
    accentColor: Color,
    modifier: Modifier,
) {
    // Each update state maps to one block drawn with the section modifier; Installing applies it
    // to a bare Text.
    when (updateState) {
        // Null and Idle draw nothing at all, not even the section background.
        null, UpdateState.Idle -> {}
        is UpdateState.Available -> Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(strings.get("update_available", updateState.version), color = accentColor)
            // Blank notes are skipped so no empty line is drawn.
            if (updateState.releaseNotes.isNotBlank()) Text(updateState.releaseNotes, style = MaterialTheme.typography.bodySmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { dispatch(MatchOverlayIntent.DownloadAndInstall) }) { Text(strings["update_update_button"]) }
                // A mandatory update offers only the update button, with no dismiss or skip.
                if (!updateState.mandatory) {
                    TextButton(onClick = { dispatch(MatchOverlayIntent.DismissUpdate) }) { Text(strings["update_dismiss_button"]) }
                    // Skip passes the offered version with its intent; dismiss passes nothing.
                    TextButton(onClick = { dispatch(MatchOverlayIntent.SkipUpdate(updateState.version)) }) { Text(strings["update_skip_button"]) }
                }
            }
        }
        is UpdateState.Downloading -> Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Progress is a fraction, and toInt truncates: 0.375 is shown as 37.
            Text(strings.get("update_downloading", (updateState.progress * 100).toInt()))
            LinearProgressIndicator(progress = { updateState.progress }, modifier = Modifier.fillMaxWidth())
        }
        UpdateState.Installing -> Text(strings["update_installing"], modifier = modifier)
        is UpdateState.Error -> Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(strings["update_error"], color = Color(0xFFEF9A9A))
            // The when is exhaustive over ErrorKind, so a new kind fails to compile until it gets
            // a string key here.
            val detailKey = when (updateState.kind) {
                UpdateState.ErrorKind.NETWORK -> "update_error_network"
                UpdateState.ErrorKind.CHECKSUM -> "update_error_checksum"
                UpdateState.ErrorKind.GENERIC -> "update_error_generic"
            }
            Text(strings[detailKey], style = MaterialTheme.typography.bodySmall)
            // An update error offers only dismissal; the banner has no retry.
            TextButton(onClick = { dispatch(MatchOverlayIntent.DismissUpdate) }) { Text(strings["update_dismiss_button"]) }
        }
    }
}

package com.solsario.app.viewmodel

import com.solsario.shared.core.repository.BackendAdviceClient

/**
 * [BackendAdviceClient.sendFeedback] under the names the view model uses: the advice text is sent as
 * adviceJson, where it came from ("local") as matchId, the model ("neutral") as outcome, the typed text as freeText.
 */
internal suspend fun BackendAdviceClient.sendFeedback(
    rating: Int,
    adviceMessage: String,
    endpointUsed: String,
    userRole: String,
    model: String,
    gamePhase: String? = null,
    feedbackText: String? = null,
): Result<Unit> = sendFeedback(rating, adviceMessage, endpointUsed, userRole, model, null, null, gamePhase, null, feedbackText)

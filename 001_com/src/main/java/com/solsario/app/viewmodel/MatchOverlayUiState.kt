package com.solsario.app.viewmodel

import com.solsario.shared.core.config.Language
import com.solsario.shared.core.update.UpdateState
import com.solsario.shared.core.usecase.MatchState
import com.solsario.shared.datamodels.advice.BuildStepDto

/**
 * Estado do overlay (feed, rating, erro de beta, countdown free).
 */
data class MatchOverlayUiState(
    val matchState: MatchState = MatchState.Lobby,
    val isInMatch: Boolean = true,
    /** Rating de cada dica, por chave. */
    val tipRatings: Map<String, TipRatingState> = emptyMap(),
    val dismissedAdviceIds: Set<String> = emptySet(),
    val betaCheckState: BetaCheckState = BetaCheckState.Loading,
    val betaErrorDismissed: Boolean = false,
    val dailyCoachingSec: Int = 0,
    val dailyCapSec: Int = 1800,
    /** Idioma resolvido. */
    val language: Language = Language.DEFAULT,
    /** true depois que o post-session rating foi submetido. */
    val sessionRated: Boolean = false,
    /** Sinaliza que a tela de rating deve ser exibida. */
    val showPostSessionRating: Boolean = false,
    /** Nota de item depositada no formulário de sessão. */
    val itemizationRatingDraft: Int? = null,
    /** Nota de aconselhamento depositada no formulário de sessão. */
    val adviceRatingDraft: Int? = null,
    /** Último user_role conhecido para o post-session rating. */
    val lastUserRole: String = "player",
    /** Última fase de jogo conhecida. */
    val lastGamePhase: String? = null,
    /** Texto opcional de feedback da sessão. */
    val sessionFeedbackText: String = "",
    /** Estado de atualizacao. */
    val updateState: UpdateState = UpdateState.Idle,

    /** true quando o build card deve ser exibido sob demanda. */
    val showBuildCardOnDemand: Boolean = false,

    /** true assim que a Primary Strategy foi exibida na partida corrente. */
    val primaryStrategyShown: Boolean = false,

    /** Último build_plan recebido para esta partida. */
    val lastBuildPlanCache: List<BuildStepDto> = emptyList(),
)

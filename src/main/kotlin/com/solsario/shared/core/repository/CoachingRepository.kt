package com.solsario.shared.core.repository

import com.solsario.shared.datamodels.coaching.CoachingEndResponse
import com.solsario.shared.datamodels.coaching.CoachingQuotaResponse

/**
 * Sessions are keyed by match session id, while quota is looked up by PUUID.
 */
interface CoachingRepository {

    /**
     * Inicia uma sessao de treino.
     */
    suspend fun startSession(matchSessionId: String): Result<CoachingEndResponse>

    /**
     * Fecha sessao de treino.
     */
    suspend fun endSession(matchSessionId: String): Result<CoachingEndResponse>

    /** Retorna quota atual do usuario. */
    suspend fun getQuota(puuid: String): Result<CoachingQuotaResponse>
}

/*
 * Declares a match-session client that opens a session, sends heartbeats carrying live match
 * snapshots, and closes it; heartbeats and close take a session id, and every call suspends and
 * returns a Result.
 */
package com.solsario.shared.core.repository

import com.solsario.shared.core.config.Language
import com.solsario.shared.datamodels.riot.LiveClientDataDto
import com.solsario.shared.datamodels.session.BetaCheckResponse
import com.solsario.shared.datamodels.session.HeartbeatResponseDto
import com.solsario.shared.datamodels.session.SessionOpenResponseDto

interface MatchSessionClient {
    /**
     * Only role and elo are required; locale defaults to es_MX, and riotId and region default to
     * null.
     */
    suspend fun openSession(
        role: String,
        elo: String,
        outputLanguage: Language = Language.DEFAULT,
        riotId: String? = null,
        region: String? = null,
        locale: String = "es_MX"
    ): Result<SessionOpenResponseDto>

    suspend fun sendHeartbeat(sessionId: String, snapshot: LiveClientDataDto): Result<HeartbeatResponseDto>

    suspend fun closeSession(sessionId: String): Result<Unit>

    /** Verifica o acesso beta deste usuario na regiao. */
    suspend fun checkBetaAccess(summonerName: String, region: String): Result<BetaCheckResponse>
}

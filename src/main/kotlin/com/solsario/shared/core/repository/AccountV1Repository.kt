package com.solsario.shared.core.repository

import com.solsario.shared.datamodels.riot.AccountV1Response

/**
 * Repository interface for Riot Account V1 operations.
 */
interface AccountV1Repository {
    /**
     * Get account by Riot ID (gameName + tagLine)
     */
    suspend fun getByRiotId(gameName: String, tagLine: String): Result<AccountV1Response>

    /**
     * Get account by PUUID
     */
    suspend fun getByPuuid(puuid: String): Result<AccountV1Response>
}

/*
 * Declares one suspending fetch of live match data, with failures carried in Result.
 */
package com.solsario.shared.core.repository

import com.solsario.shared.datamodels.riot.LiveClientDataDto

interface LiveClientRepository {
    suspend fun getLiveMatchData(): Result<LiveClientDataDto>
}

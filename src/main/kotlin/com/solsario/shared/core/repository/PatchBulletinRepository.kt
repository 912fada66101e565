package com.solsario.shared.core.repository

import com.solsario.shared.datamodels.riot.PatchBulletinDto

/**
 * MatchMonitorUseCase falls back to an empty PatchBulletinDto when this fails.
 */
interface PatchBulletinRepository {
    /**
     * Fetches the latest patch bulletin.
     */
    suspend fun getLatestBulletin(): Result<PatchBulletinDto>
}

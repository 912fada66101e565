/*
 * Declares one suspending desktop version check that reports failure through Result.
 */
package com.solsario.shared.core.repository

import com.solsario.shared.datamodels.update.UpdateCheckResponse

interface DesktopUpdateRepository {
    suspend fun checkVersion(): Result<UpdateCheckResponse>
}

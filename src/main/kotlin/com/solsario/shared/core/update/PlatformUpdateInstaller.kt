package com.solsario.shared.core.update

import com.solsario.shared.datamodels.update.UpdateCheckResponse

/**
 * Downloads the update for this platform, verifies it and hands over to the installer.
 */
interface PlatformUpdateInstaller {
    /**
     * onProgress gets a fraction; UpdateOrchestrator clamps it to 0..1 before showing it.
     */
    suspend fun downloadAndInstall(response: UpdateCheckResponse, onProgress: (Float) -> Unit): Result<Unit>
}

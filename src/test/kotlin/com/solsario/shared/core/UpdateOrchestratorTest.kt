/*
 * Drives UpdateOrchestrator with in-memory fakes for its repository, persistence and installer,
 * and checks which versions it offers, that a skipped version stays hidden, and how install
 * outcomes become states. The persistence fake is one object per test instance, so every
 * orchestrator built inside a test reads and writes the same ignored version and last-check time.
 * That sharing is what lets a skip made on one orchestrator carry over to a fresh one.
 */
package com.solsario.shared.core

import com.solsario.shared.core.repository.DesktopUpdateRepository
import com.solsario.shared.core.update.PlatformUpdateInstaller
import com.solsario.shared.core.update.UpdateOrchestrator
import com.solsario.shared.core.update.UpdatePersistence
import com.solsario.shared.core.update.UpdateState
import com.solsario.shared.datamodels.update.Checksums
import com.solsario.shared.datamodels.update.DownloadUrls
import com.solsario.shared.datamodels.update.UpdateCheckResponse
import kotlinx.coroutines.test.runTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class UpdateOrchestratorTest {
    /**
     * Plain fields stand in for stored settings, and tests read lastCheck directly to see that a
     * check was recorded.
     */
    private val persistence = object : UpdatePersistence {
        var ignored: String? = null
        var lastCheck = 0L
        override fun readIgnoredVersion() = ignored
        override fun writeIgnoredVersion(version: String) { ignored = version }
        override fun readLastCheckTime() = lastCheck
        override fun writeLastCheckTime(millis: Long) { lastCheck = millis }
    }
    /**
     * Mutable so that one test can make successive installs fail in different ways and then
     * succeed.
     */
    private var installerResult: Result<Unit> = Result.success(Unit)
    private val installer = object : PlatformUpdateInstaller {
        override suspend fun downloadAndInstall(response: UpdateCheckResponse, onProgress: (Float) -> Unit): Result<Unit> {
            onProgress(0.5f)
            return installerResult
        }
    }

    /**
     * Each call builds a fresh orchestrator whose repository always reports latest as the newest
     * version, against an installed version that defaults to v1.4.0.
     */
    private fun orchestrator(latest: String, current: String = "v1.4.0") = UpdateOrchestrator(
        object : DesktopUpdateRepository {
            override suspend fun checkVersion() = Result.success(
                UpdateCheckResponse(latest, DownloadUrls("http://u/mac.zip", "http://u/win.exe"), Checksums("ab", "cd"), "Fixes")
            )
        },
        persistence, installer, current,
    )

    @Test
    fun `a newer version is offered and the same or an older one is not`() = runTest {
        // 1.10.0 counts as newer than v1.4.0 only if the parts compare as numbers once the leading
        // v is dropped, because as text 1.10.0 sorts below 1.4.0.
        val updater = orchestrator("1.10.0")
        updater.checkForUpdates()
        assertEquals(UpdateState.Available("1.10.0", "Fixes"), updater.state.value)
        assertTrue(persistence.lastCheck > 0)
        orchestrator("1.4.0").apply { checkForUpdates() }.state.value.let { assertEquals(UpdateState.Idle, it) }
        orchestrator("1.3.9").apply { checkForUpdates() }.state.value.let { assertEquals(UpdateState.Idle, it) }
    }

    @Test
    fun `a skipped version is not offered again`() = runTest {
        val updater = orchestrator("1.5.0")
        updater.checkForUpdates()
        updater.skipVersion("1.5.0")
        assertEquals(UpdateState.Idle, updater.state.value)
        orchestrator("1.5.0").apply { checkForUpdates() }.state.value.let { assertEquals(UpdateState.Idle, it) }
        orchestrator("1.6.0").apply { checkForUpdates() }.state.value.let { assertEquals(UpdateState.Available("1.6.0", "Fixes"), it) }
    }

    @Test
    fun `a failed download shows its error, a good one goes on to install`() = runTest {
        val updater = orchestrator("2.0.0")
        updater.checkForUpdates()
        // The message marks a checksum failure and is expected to map to CHECKSUM, while the
        // IOException below maps to NETWORK.
        installerResult = Result.failure(IllegalStateException("Checksum mismatch: expected ab, got ff"))
        updater.downloadAndInstall()
        assertEquals(UpdateState.ErrorKind.CHECKSUM, (updater.state.value as UpdateState.Error).kind)
        installerResult = Result.failure(java.io.IOException("HTTP error 503"))
        updater.downloadAndInstall()
        assertEquals(UpdateState.ErrorKind.NETWORK, (updater.state.value as UpdateState.Error).kind)
        installerResult = Result.success(Unit)
        updater.downloadAndInstall()
        assertEquals(UpdateState.Installing, updater.state.value)
    }
}

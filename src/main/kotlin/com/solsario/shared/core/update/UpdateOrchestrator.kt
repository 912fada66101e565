/*
 * Turns backend version checks into UpdateState values for the UI and runs the install when asked.
 * checkForUpdates compares the reported version with currentVersion using isNewer, honours a
 * persisted skipped version unless the update is mandatory, and stores the offered response in
 * available. downloadAndInstall later hands that stored response to PlatformUpdateInstaller and
 * maps its progress and failures into state. dismiss and skipVersion only return the banner to
 * Idle; skipVersion also persists the version so later checks hide it.
 */
package com.solsario.shared.core.update

import co.touchlab.kermit.Logger
import com.solsario.shared.core.repository.DesktopUpdateRepository
import com.solsario.shared.datamodels.update.UpdateCheckResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.io.IOException

/**
 * Checks the backend for a newer desktop version, offers it unless the user skipped it,
 * and downloads and installs it through the platform installer.
 */
class UpdateOrchestrator(
    private val repository: DesktopUpdateRepository,
    private val persistence: UpdatePersistence,
    private val installer: PlatformUpdateInstaller,
    private val currentVersion: String,
) {
    private val log = Logger.withTag("UpdateOrchestrator")

    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    /**
     * Set only when a check offers an update; downloadAndInstall does nothing until then.
     */
    private var available: UpdateCheckResponse? = null

    /** Checks at start, then every [CHECK_INTERVAL_MS]. */
    fun startPeriodicChecks(scope: CoroutineScope) {
        // Each call launches its own loop; it stops when the scope is cancelled, since both delay
        // and isActive observe cancellation.
        scope.launch {
            while (isActive) {
                checkForUpdates()
                delay(CHECK_INTERVAL_MS)
            }
        }
    }

    suspend fun checkForUpdates() {
        // A failed check is logged and leaves both the state and the stored last-check time
        // unchanged.
        val response = repository.checkVersion().getOrElse {
            log.w { "Update check failed: ${it.message}" }
            return
        }
        persistence.writeLastCheckTime(System.currentTimeMillis())
        // A mandatory update ignores the skipped version, so it is offered even after skipVersion.
        val skipped = !response.mandatory && response.latestVersion == persistence.readIgnoredVersion()
        if (isNewer(response.latestVersion, currentVersion) && !skipped) {
            available = response
            _state.value = UpdateState.Available(response.latestVersion, response.releaseNotes, response.mandatory)
        } else if (_state.value is UpdateState.Available) {
            _state.value = UpdateState.Idle
        }
    }

    fun dismiss() {
        _state.value = UpdateState.Idle
    }

    fun skipVersion(version: String) {
        persistence.writeIgnoredVersion(version)
        _state.value = UpdateState.Idle
    }

    suspend fun downloadAndInstall() {
        val response = available ?: return
        _state.value = UpdateState.Downloading(0f)
        // Progress is clamped to 0..1, so an installer reporting 1.2 shows 1.0.
        installer.downloadAndInstall(response) { _state.value = UpdateState.Downloading(it.coerceIn(0f, 1f)) }
            .onSuccess { _state.value = UpdateState.Installing }
            .onFailure { e ->
                log.e(e) { "Update failed" }
                // The checksum test comes first, so a checksum failure thrown as an IOException
                // still reports CHECKSUM.
                val kind = when {
                    e.message?.startsWith("Checksum mismatch") == true -> UpdateState.ErrorKind.CHECKSUM
                    e is IOException -> UpdateState.ErrorKind.NETWORK
                    else -> UpdateState.ErrorKind.GENERIC
                }
                _state.value = UpdateState.Error(kind, e.message)
            }
    }

    companion object {
        /**
         * Six hours: 6 × 60 × 60 × 1000 = 21,600,000 ms.
         */
        const val CHECK_INTERVAL_MS = 6 * 60 * 60 * 1000L

        /** Compares dotted versions ("v1.10.2" > "1.9"), ignoring a leading v and any -suffix. */
        fun isNewer(candidate: String, current: String): Boolean {
            // Non-numeric segments count as 0, so "1.x" parses to [1, 0].
            fun parts(v: String) = v.trim().removePrefix("v").substringBefore('-').split('.').map { it.toIntOrNull() ?: 0 }
            val a = parts(candidate)
            val b = parts(current)
            for (i in 0 until maxOf(a.size, b.size)) {
                // Missing segments count as 0. "1.2" against "1.2.0" finds no difference and
                // returns false; "v1.10.2" against "1.9" returns true at the second segment,
                // because 10 − 9 > 0.
                val diff = a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }
                if (diff != 0) return diff > 0
            }
            return false
        }
    }
}

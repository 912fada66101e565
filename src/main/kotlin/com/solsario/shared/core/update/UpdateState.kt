package com.solsario.shared.core.update

/**
 * What the lobby's update banner shows.
 */
sealed interface UpdateState {
    data object Idle : UpdateState

    /**
     * mandatory comes from the check response and overrides a skipped version.
     */
    data class Available(val version: String, val releaseNotes: String, val mandatory: Boolean = false) : UpdateState

    /** [progress] runs from 0 to 1; it stays 0 while the size is unknown. */
    data class Downloading(val progress: Float) : UpdateState

    /**
     * Set once the platform installer reports success.
     */
    data object Installing : UpdateState

    /**
     * message is the exception's message and can be null.
     */
    data class Error(val kind: ErrorKind, val message: String?) : UpdateState

    enum class ErrorKind { NETWORK, CHECKSUM, GENERIC }
}

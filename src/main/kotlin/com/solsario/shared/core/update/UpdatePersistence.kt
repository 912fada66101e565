package com.solsario.shared.core.update

/**
 * Update state kept between runs: the version the user skipped and the last check time (epoch ms).
 */
interface UpdatePersistence {
    fun readIgnoredVersion(): String?
    fun writeIgnoredVersion(version: String)
    fun readLastCheckTime(): Long
    /**
     * Epoch milliseconds; UpdateOrchestrator writes it only after a successful check.
     */
    fun writeLastCheckTime(millis: Long)
}

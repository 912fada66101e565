package com.solsario.shared.core.usecase

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Closes the session, publishing its quota state, then cancels the Gemini job.
internal class CloseSessionJob(
    private val sessionManager: SessionLifecycleManager,
    private val geminiJob: AtomicReference<Job?>,
    private val useCase: MatchMonitorUseCase,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Runs from the monitor's finally block under NonCancellable, so it completes even after the
     * flow is cancelled. The session is closed before the advice job is cancelled.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        sessionManager.close { quota -> useCase._quotaState.value = quota }
        geminiJob.get()?.cancel()
    }
}

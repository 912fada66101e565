/*
 * Guards one advice request with a circuit-breaker check and a cooldown between calls, then tries
 * the streaming path on the client and, if that reports failure, makes one unary request and emits
 * its result. The circuit deadline and last-call time live on the shared BackendAdviceClientImpl,
 * so they persist across producers. Errors reach the collector as StreamError events rather than
 * being thrown.
 */
package com.solsario.shared.data.client

import com.solsario.shared.datamodels.advice.AdviceRequestDto
import com.solsario.shared.datamodels.advice.CoachStreamEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.datetime.Clock

internal class AdviceStreamProducer(
    private val impl: BackendAdviceClientImpl,
    private val request: AdviceRequestDto
) : suspend (FlowCollector<CoachStreamEvent>) -> Unit {

    override suspend fun invoke(collector: FlowCollector<CoachStreamEvent>) {
        val now = Clock.System.now().toEpochMilliseconds()
        // This check runs before the rate limit, so a call refused here leaves lastCallTimestamp
        // unchanged.
        if (now < impl.circuitOpenUntil) {
            // Integer division truncates, so 1,999 ms remaining is reported as 1s.
            val remainingSec = (impl.circuitOpenUntil - now) / 1000
            collector.emit(CoachStreamEvent.StreamError("Circuit breaker open. Retry in ${remainingSec}s."))
            return
        }
        // At most one call per 65 seconds
        if (impl.lastCallTimestamp > 0 && (now - impl.lastCallTimestamp) < BackendAdviceClientImpl.RATE_LIMIT_COOLDOWN) {
            val remainingSec = (BackendAdviceClientImpl.RATE_LIMIT_COOLDOWN - (now - impl.lastCallTimestamp)) / 1000
            collector.emit(CoachStreamEvent.StreamError("Rate limit active. Retry in ${remainingSec}s."))
            return
        }
        // The time is recorded before the request runs, so failed attempts also start the
        // cooldown.
        impl.lastCallTimestamp = now

        impl.log.d("Opening SSE stream to ${impl.streamUrl} (role=${request.userRole})")

        // Try SSE path; on failure fall through to unary path
        val streamSucceeded = with(impl) { collector.tryConsumeStream(request) }

        // A false result means the stream path failed. On true, nothing more is emitted here.
        if (!streamSucceeded) {
            impl.log.i("SSE failed — falling back to unary generateAdvice (bypassing rate limit guard).")

            // No rate limit check on the unary fallback.
            val fallback = runCatching { impl.executeAdviceRequest(request, now) }
            val error = fallback.exceptionOrNull()
            if (error != null) {
                collector.emit(CoachStreamEvent.StreamError(error.message ?: "Unknown error"))
                return
            }
            val response = fallback.getOrThrow()

            collector.emit(CoachStreamEvent.VoiceReady(response.voiceSummary))
            collector.emit(CoachStreamEvent.StrategyComplete(response))
        }
    }
}

/*
 * Sends advice requests to the backend either as a single JSON POST or as a Server-Sent Events
 * stream, and posts user feedback on advice. Both advice paths share mutable breaker state: a
 * failure counter, an open-until time and the time of the last advice call. generateAdvice checks
 * that state through guardCircuitBreaker, and then executeAdviceRequest records the call and
 * updates the state from the outcome. The stream path skips the guard but updates the same state
 * through handleFailure, applyErrorCooldown and resetCircuit. Feedback posting neither reads nor
 * changes this state.
 */
package com.solsario.shared.data.client

import co.touchlab.kermit.Logger
import com.solsario.shared.core.repository.BackendAdviceClient
import com.solsario.shared.datamodels.advice.AdviceFeedbackDto
import com.solsario.shared.datamodels.advice.AdviceRequestDto
import com.solsario.shared.datamodels.advice.CoachStreamEvent
import com.solsario.shared.datamodels.advice.PreemptiveAdvice
import com.solsario.shared.datamodels.layerzero.LayerZeroResponse
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.post
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.utils.io.readUTF8Line
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

/**
 * BackendAdviceClient implementation talking to the advice backend over HTTP.
 *
 * Circuit breaker:
 * - Max 3 consecutive failures
 * - 30s block on circuit open
 * - 120s quota cooldown on 429/503
 */
class BackendAdviceClientImpl(
    private val httpClient: HttpClient,
    private val backendBaseUrl: String
) : BackendAdviceClient {

    internal val log = Logger.withTag("BackendAdvice")

    /**
     * Unknown keys are skipped and trailing commas accepted, so extra fields in a payload do not
     * fail decoding of LayerZeroResponse or PreemptiveAdvice lists.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        allowTrailingComma = true
    }

    private val adviceUrl: String
        get() = "$backendBaseUrl/v1/match/advice"


    private val feedbackUrl: String
        get() = "$backendBaseUrl/v1/match/feedback"

    // ── Circuit Breaker ─────────────────────────────────────────────────────────

    internal var lastCallTimestamp: Long = 0L
    /**
     * Consecutive failures recorded by handleFailure; only resetCircuit clears it, after a
     * successful advice call or stream.
     */
    private var failureCount: Int = 0
    /**
     * Epoch milliseconds until which advice calls are blocked; zero means closed.
     */
    internal var circuitOpenUntil: Long = 0L
    /**
     * Shared by both block kinds in guardCircuitBreaker, so at most one block message is logged
     * per 30 seconds while every blocked call still throws.
     */
    private var lastCooldownLogTimestamp: Long = 0L

    companion object {
        private const val MAX_FAILURES = 3
        private const val OPEN_CIRCUIT_COOLDOWN = 30_000L
        /**
         * Minimum gap between advice calls, measured from lastCallTimestamp, which only
         * executeAdviceRequest sets.
         */
        internal const val RATE_LIMIT_COOLDOWN = 65_000L
        private const val QUOTA_EXCEEDED_COOLDOWN = 120_000L
    }

    /**
     * Mirrors the two checks of guardCircuitBreaker without throwing or logging. Example:
     * lastCallTimestamp 1000 and now 50000 give a gap of 49000, below 65000, so it returns true; a
     * zero lastCallTimestamp skips the gap check.
     */
    override fun isInCooldown(): Boolean {
        val now = Clock.System.now().toEpochMilliseconds()
        return now < circuitOpenUntil ||
                (lastCallTimestamp > 0L && now - lastCallTimestamp < RATE_LIMIT_COOLDOWN)
    }

    /**
     * Clears only the rate-limit window; an open circuit and the failure count are left as they
     * are.
     */
    override fun resetCooldown() { lastCallTimestamp = 0L }

    // ── Generate Advice (standard) ──────────────────────────────────────────────

    override suspend fun generateAdvice(request: AdviceRequestDto): Result<LayerZeroResponse> = runCatching {
        // While blocked, the guard throws and runCatching turns that into a failed Result, so no
        // request is sent and lastCallTimestamp stays unchanged.
        val now = guardCircuitBreaker()
        executeAdviceRequest(request, now)
    }

    /**
     * Posts straight to feedbackUrl with no breaker check, so feedback still goes out while advice
     * calls are blocked.
     */
    override suspend fun sendFeedback(
        rating: Int?,
        adviceJson: String,
        matchId: String,
        userRole: String,
        outcome: String,
        itemizationRating: Int?,
        adviceRating: Int?,
        gamePhase: String?,
        situationFingerprint: String?,
        freeText: String?
    ): Result<Unit> = runCatching {
        val dto = AdviceFeedbackDto(
            matchId = matchId,
            timestamp = Clock.System.now().toEpochMilliseconds().toDouble(),
            adviceJson = adviceJson,
            userRole = userRole,
            outcome = outcome,
            rating = rating,
            itemizationRating = itemizationRating,
            adviceRating = adviceRating,
            gamePhase = gamePhase,
            situationFingerprint = situationFingerprint,
            freeText = freeText
        )
        val response = httpClient.post(feedbackUrl) {
            contentType(ContentType.Application.Json)
            setBody(dto)
        }
        // A non-2xx status becomes a failed Result carrying the code; it does not count toward the
        // breaker.
        if (!response.status.isSuccess()) {
            throw Exception("Feedback rejected: ${response.status.value}")
        }
        log.i("Feedback sent: rating=$rating for match=$matchId")
    }

    internal suspend fun executeAdviceRequest(request: AdviceRequestDto, now: Long): LayerZeroResponse {
        // Recorded before sending, so the 65-second window starts even when the request then
        // fails.
        lastCallTimestamp = now
        val response = try {
            httpClient.post(adviceUrl) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
        } catch (e: Exception) {
            // Errors thrown while sending count toward MAX_FAILURES before being rethrown to the
            // caller's runCatching.
            handleFailure(now)
            throw e
        }
        if (!response.status.isSuccess()) {
            applyErrorCooldown(response.status.value, now)
            throw Exception("Backend error ${response.status.value}.")
        }
        val body = response.bodyAsText()
        // A decode error propagates from here without touching the breaker state.
        val result = json.decodeFromString<LayerZeroResponse>(body)
        // Reached only after a 2xx status and a decoded body; clears the counter and any open
        // circuit.
        resetCircuit()
        log.i("Advice received from backend.")
        return result
    }

    // ── SSE Streaming ───────────────────────────────────────────────────────────

    internal val streamUrl: String
        get() = "$backendBaseUrl/v1/match/advice/stream"

    /**
     * The flow is cold: nothing is sent until it is collected, and each collection runs a new
     * AdviceStreamProducer given this client and the request.
     */
    override fun generateAdviceStream(request: AdviceRequestDto): Flow<CoachStreamEvent> =
        flow(AdviceStreamProducer(this, request))

    /** Consumes the SSE stream and returns whether the backend answered with a successful response. */
    internal suspend fun FlowCollector<CoachStreamEvent>.tryConsumeStream(request: AdviceRequestDto): Boolean {
        var streamSucceeded = false
        try {
            // Unlike generateAdvice, this path neither calls guardCircuitBreaker nor sets
            // lastCallTimestamp.
            httpClient.preparePost(streamUrl) {
                contentType(ContentType.Application.Json)
                setBody(request)
                // The SSE connection is long-lived, so the socket timeout never expires.
                timeout {
                    socketTimeoutMillis = Long.MAX_VALUE
                }
            }.execute { response ->
                if (!response.status.isSuccess()) {
                    applyErrorCooldown(response.status.value, Clock.System.now().toEpochMilliseconds())
                    // Failure is reported through the return value, not as a StreamError.
                    return@execute
                }
                // Only mark success once the response is known to be valid.
                streamSucceeded = true
                // The body is read inside execute, so the connection stays open until parsing ends
                // and every emit happens before it closes.
                val channel = response.bodyAsChannel()
                var currentEvent = ""
                val dataBuffer = StringBuilder()
                while (!channel.isClosedForRead) {
                    val line = channel.readUTF8Line() ?: break
                    when {
                        line.startsWith("event: ") -> {
                            currentEvent = line.substring(7).trim()
                        }
                        // Example: the lines "event: final_tip", "data: a", "data: b" and a blank
                        // line emit FinalTip("a\nb"). Lines matching none of these branches are
                        // ignored.
                        line.startsWith("data: ") -> {
                            val eData = line.substring(6).trim()
                            if (dataBuffer.isNotEmpty()) dataBuffer.append("\n")
                            dataBuffer.append(eData)
                        }
                        line.isEmpty() -> {
                            // A blank line with no buffered data still clears the event name, so
                            // an event name never carries over to a later block.
                            if (dataBuffer.isNotEmpty()) {
                                handleSseData(currentEvent, dataBuffer.toString())
                                dataBuffer.clear()
                                currentEvent = ""
                            } else {
                                currentEvent = ""
                            }
                        }
                    }
                }
                // Flush any remaining
                if (dataBuffer.isNotEmpty()) {
                    // Data left when the stream ends without a closing blank line is still
                    // dispatched under the last event name.
                    handleSseData(currentEvent, dataBuffer.toString())
                    dataBuffer.clear()
                }
                resetCircuit()
                log.i("SSE stream completed successfully.")
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so it stops the flow instead of counting as a breaker
            // failure.
            if (e is CancellationException) throw e
            // Any other error, including one thrown while reading after a 2xx status, counts as a
            // failure and yields false even if streamSucceeded was already set.
            handleFailure(Clock.System.now().toEpochMilliseconds())
            log.e("SSE connection error: ${e.message}")
            return false
        }
        return streamSucceeded
    }

    /**
     * Maps one completed SSE block to at most one CoachStreamEvent; unmatched names, including the
     * empty one, emit nothing.
     */
    private suspend fun FlowCollector<CoachStreamEvent>.handleSseData(
        eventType: String,
        data: String
    ) {
        when (eventType) {
            "token" -> {
                // Token events are ignored.
            }
            "final_tip" -> {
                log.d("final_tip received (${data.length} chars)")
                emit(CoachStreamEvent.FinalTip(data))
            }
            "voice_ready" -> {
                log.d("voice_ready received (${data.length} chars)")
                emit(CoachStreamEvent.VoiceReady(data))
            }
            "preemptive_cache" -> {
                // The data holds the list of advices prepared ahead for their triggers.
                runCatching { json.decodeFromString<List<PreemptiveAdvice>>(data) }
                    .onSuccess { advices ->
                        log.d("preemptive_cache received (${advices.size} advices)")
                        // Emitted only when the whole list decodes; a malformed list is only
                        // logged, unlike a malformed complete event.
                        emit(CoachStreamEvent.PreemptiveCacheUpdate(advices))
                    }
                    .onFailure { e -> log.e("Failed to parse preemptive_cache event JSON: ${e.message}") }
            }
            "complete" -> {
                // The data holds the full JSON object; strip a leading language tag
                // or code fence before parsing.
                val cleanData = data
                    .trimStart()
                    .removePrefix("json\n")
                    .removePrefix("json")
                    .removePrefix("```json\n")
                    .removePrefix("```json")
                    .removePrefix("```\n")
                    .removePrefix("```")
                    .trimStart()

                // Example: "```json\n{...}" loses its fence prefix and decoding starts at the
                // brace.
                runCatching { json.decodeFromString<LayerZeroResponse>(cleanData) }
                    .onSuccess { response ->
                        log.i("Strategy complete received from stream.")
                        emit(CoachStreamEvent.StrategyComplete(response))
                    }
                    .onFailure { e ->
                        log.e("Failed to parse complete event JSON: ${e.message}")
                        // A parse failure reaches collectors as a StreamError rather than being
                        // thrown, so later events are still read.
                        emit(CoachStreamEvent.StreamError("Parse error: ${e.message}"))
                    }
            }
            "error" -> {
                log.e("Server-side stream error: $data")
                emit(CoachStreamEvent.StreamError(data))
            }
        }
    }

    // ── Circuit breaker logic ───────────────────────────────────────────────────

    private fun guardCircuitBreaker(): Long {
        // Checks the open circuit before the rate-limit window; the returned time becomes the call
        // time.
        val now = Clock.System.now().toEpochMilliseconds()
        if (now < circuitOpenUntil) {
            // Whole seconds remaining, truncated: 12500 ms left gives 12.
            val rem = (circuitOpenUntil - now) / 1000
            if (now - lastCooldownLogTimestamp > 30_000L) {
                log.i("Circuit breaker OPEN. Retry in ${rem}s.")
                lastCooldownLogTimestamp = now
            }
            throw Exception("Circuit breaker OPEN. Retry in ${rem}s.")
        }
        if (lastCallTimestamp > 0L && now - lastCallTimestamp < RATE_LIMIT_COOLDOWN) {
            // Example: 20000 ms since the last call gives (65000 - 20000) / 1000 = 45 seconds.
            val rem = (RATE_LIMIT_COOLDOWN - (now - lastCallTimestamp)) / 1000
            if (now - lastCooldownLogTimestamp > 30_000L) {
                log.i("Rate limit active. Waiting ${rem}s.")
                lastCooldownLogTimestamp = now
            }
            throw Exception("Rate limit active. Waiting ${rem}s.")
        }
        return now
    }

    /**
     * The counter is not cleared when the circuit opens, so until a success, each further failure
     * resets circuitOpenUntil to 30 seconds past its own time. Example: failures at 0, 1 and 2 s
     * open the circuit until 32 s.
     */
    private fun handleFailure(now: Long) {
        failureCount++
        if (failureCount >= MAX_FAILURES) {
            circuitOpenUntil = now + OPEN_CIRCUIT_COOLDOWN
            log.e("Circuit OPEN after $MAX_FAILURES failures. Blocked for 30s.")
        } else {
            log.d("Failure recorded ($failureCount/$MAX_FAILURES).")
        }
    }

    /**
     * 429 and 503 set a 120-second block without changing the counter; every other status goes
     * through handleFailure.
     */
    private fun applyErrorCooldown(statusCode: Int, now: Long) {
        when (statusCode) {
            429, 503 -> {
                circuitOpenUntil = now + QUOTA_EXCEEDED_COOLDOWN
                log.w("HTTP $statusCode \u2014 quota cooldown 120s.")
            }
            else -> handleFailure(now)
        }
    }

    /**
     * Leaves lastCallTimestamp alone, so a success still starts the rate-limit window.
     */
    private fun resetCircuit() { failureCount = 0; circuitOpenUntil = 0L }
}

/*
 * Wraps the backend's match-session, heartbeat, beta-check and close-session HTTP endpoints, and
 * returns each outcome as a Result instead of throwing. Every call builds its URL from
 * backendBaseUrl and treats any non-2xx status as a failure carrying "HTTP <status>". Thrown
 * exceptions are logged and returned as failures too. The one piece of shared state is a timestamp
 * that lets sendHeartbeat skip requests for a while after the server answers 429.
 */
package com.solsario.shared.data.client

import co.touchlab.kermit.Logger
import com.solsario.shared.core.config.Language
import com.solsario.shared.core.repository.MatchSessionClient
import com.solsario.shared.datamodels.riot.LiveClientDataDto
import com.solsario.shared.datamodels.session.BetaCheckResponse
import com.solsario.shared.datamodels.session.HeartbeatResponseDto
import com.solsario.shared.datamodels.session.SessionOpenRequestDto
import com.solsario.shared.datamodels.session.SessionOpenResponseDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

/**
 * The HttpClient must be able to serialize the request DTOs to JSON and deserialize the response
 * bodies, because every call relies on body and setBody.
 */
class MatchSessionClientImpl(
    private val httpClient: HttpClient,
    private val backendBaseUrl: String
) : MatchSessionClient {

    private val log = Logger.withTag("MatchSessionClientImpl")

    private val json = Json { ignoreUnknownKeys = true }

    // Epoch millis until which heartbeats are dropped after an HTTP 429
    private var circuitBreakerOpenUntil: Long = 0L

    /**
     * Opens a session and returns the backend's SessionOpenResponseDto; it does not check the
     * response fields.
     */
    override suspend fun openSession(
        role: String,
        elo: String,
        outputLanguage: Language,
        riotId: String?,
        region: String?,
        locale: String
    ): Result<SessionOpenResponseDto> {
        return try {
            val response = httpClient.post("$backendBaseUrl/v1/match/session/open") {
                contentType(ContentType.Application.Json)
                // Sends outputLanguage.geminiLanguage rather than the Language value itself,
                // together with the other parameters as given.
                setBody(SessionOpenRequestDto(role, elo, outputLanguage.geminiLanguage, riotId, region, locale))
            }
            if (response.status.isSuccess()) {
                val body = response.body<SessionOpenResponseDto>()
                Result.success(body)
            } else {
                log.e { "Failed to open session: HTTP ${response.status}" }
                Result.failure(Exception("HTTP ${response.status}"))
            }
        } catch (e: Exception) {
            log.e(e) { "Exception opening session" }
            Result.failure(e)
        }
    }

    /**
     * A heartbeat that arrives while the breaker is open fails at once and is never sent. The
     * caller cannot tell this apart from a network failure except by the exception message.
     */
    override suspend fun sendHeartbeat(sessionId: String, snapshot: LiveClientDataDto): Result<HeartbeatResponseDto> {
        val now = Clock.System.now().toEpochMilliseconds()
        // For example, a 429 at now=1000 sets the limit to 31000. A heartbeat at 20000 is dropped,
        // and one at 31000 is sent.
        if (now < circuitBreakerOpenUntil) {
            log.d { "Circuit breaker open. Dropping heartbeat for session $sessionId" }
            return Result.failure(Exception("Circuit breaker open"))
        }
        return try {
            val response = httpClient.post("$backendBaseUrl/v1/match/session/$sessionId/heartbeat") {
                contentType(ContentType.Application.Json)
                setBody(snapshot)
                timeout {
                    // This per-request limit applies only to heartbeats; the other calls keep the
                    // client's default timeouts.
                    requestTimeoutMillis = 15000L
                }
            }
            if (response.status.isSuccess()) {
                val body = response.body<HeartbeatResponseDto>()
                Result.success(body)
            } else {
                if (response.status == HttpStatusCode.TooManyRequests) {
                    log.w { "HTTP 429 received. Opening circuit breaker for 30 seconds." }
                    // The window starts from when this heartbeat was sent, not from when the
                    // response came back. Dropped heartbeats never reach the server, so they do
                    // not extend it.
                    circuitBreakerOpenUntil = now + 30000L
                } else {
                    log.w { "Heartbeat failed for session $sessionId: HTTP ${response.status}" }
                }
                Result.failure(Exception("HTTP ${response.status}"))
            }
        } catch (e: Exception) {
            log.e(e) { "Exception sending heartbeat" }
            Result.failure(e)
        }
    }

    override suspend fun checkBetaAccess(summonerName: String, region: String): Result<BetaCheckResponse> {
        return try {
            val response = httpClient.get("$backendBaseUrl/v1/beta/check") {
                parameter("summoner", summonerName)
                // Region is uppercased so that either case from the caller produces the same
                // query.
                parameter("region", region.uppercase())
            }
            if (response.status.isSuccess()) {
                val body = response.body<BetaCheckResponse>()
                Result.success(body)
            } else {
                log.e { "Beta check failed: HTTP ${response.status}" }
                Result.failure(Exception("HTTP ${response.status}"))
            }
        } catch (e: Exception) {
            log.e(e) { "Exception checking beta access" }
            Result.failure(e)
        }
    }

    override suspend fun closeSession(sessionId: String): Result<Unit> {
        return try {
            // Posts with no body. A non-2xx response is returned as a failure without being
            // logged, unlike the other calls.
            val response = httpClient.post("$backendBaseUrl/v1/match/session/$sessionId/close")
            if (response.status.isSuccess()) {
                log.d { "Session closed successfully: $sessionId" }
                Result.success(Unit)
            } else {
                Result.failure(Exception("HTTP ${response.status}"))
            }
        } catch (e: Exception) {
            log.e(e) { "Exception closing session" }
            Result.failure(e)
        }
    }
}

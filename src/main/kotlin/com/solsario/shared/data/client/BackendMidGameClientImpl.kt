/*
 * Posts mid-game strategy requests to the backend as JSON and decodes the reply, returning a
 * Result instead of throwing. A small circuit breaker counts consecutive failures.
 * generateStrategy checks isInCooldown first, and handleFailure counts each non-200 status or
 * exception. Reaching maxFailures blocks requests until cooldownMs has passed.
 */
package com.solsario.shared.data.client

import com.solsario.shared.core.config.LanguageConfig
import com.solsario.shared.core.layerzero.MidGameStrategyClient
import com.solsario.shared.datamodels.layerzero.LayerZeroResponse
import com.solsario.shared.datamodels.layerzero.MidGameStrategyRequestDto
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

class BackendMidGameClientImpl(
    private val httpClient: HttpClient,
    private val backendBaseUrl: String,
    private val languageConfig: LanguageConfig
) : MidGameStrategyClient {

    /**
     * Unknown keys in the reply are ignored, so extra backend fields do not fail decoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        allowTrailingComma = true
    }

    // --- Circuit Breaker ---
    private var failureCount = 0
    private var lastFailureTime = 0L
    private var circuitOpenUntil = 0L
    private val maxFailures = 3
    private val cooldownMs = 60000L

    /**
     * Besides answering, this clears the failure count once an opened circuit has expired. After
     * the wait, a fresh run of maxFailures failures is needed to reopen it.
     */
    override fun isInCooldown(): Boolean {
        val now = Clock.System.now().toEpochMilliseconds()
        if (now < circuitOpenUntil) return true
        if (now >= circuitOpenUntil && failureCount >= maxFailures) {
            failureCount = 0 // Reset after cooldown expires
        }
        return false
    }

    override suspend fun generateStrategy(
        prompt: String,
        riotData: String
    ): Result<LayerZeroResponse> {

        if (isInCooldown()) {
            return Result.failure(
                Exception("Circuit breaker OPEN — mid-game cooldown")
            )
        }

        return try {
            val response = httpClient.post("$backendBaseUrl/v1/match/midgame-strategy") {
                contentType(ContentType.Application.Json)
                setBody(
                    MidGameStrategyRequestDto(
                        prompt,
                        riotData,
                        languageConfig.geminiLanguage
                    )
                )
            }

            // Only 200 counts as success. Any other status, including other 2xx codes, is counted
            // as a failure.
            if (response.status != HttpStatusCode.OK) {
                return handleFailure(
                    Exception("Backend returned ${response.status}")
                )
            }

            val body = response.bodyAsText()
            // A decoding error throws here and is counted by the catch below, so the count resets
            // only after a full parse.
            val parsed = json.decodeFromString<LayerZeroResponse>(body)
            failureCount = 0 // Reset on success
            Result.success(parsed)

        } catch (e: Exception) {
            handleFailure(e)
        }
    }

    /**
     * Example: failures at t, t+1s and t+2s bring the count to 3, so circuitOpenUntil becomes
     * t+62000 and calls fail fast until then. The first call at or after that time resets the
     * count through isInCooldown.
     */
    private fun handleFailure(e: Exception): Result<LayerZeroResponse> {
        failureCount++
        lastFailureTime = Clock.System.now().toEpochMilliseconds()
        if (failureCount >= maxFailures) {
            circuitOpenUntil = lastFailureTime + cooldownMs
        }
        return Result.failure(e)
    }
}

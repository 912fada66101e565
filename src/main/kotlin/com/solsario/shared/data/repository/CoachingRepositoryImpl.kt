/*
 * Wraps three backend coaching calls made with Ktor's HttpClient, and each one returns a Kotlin
 * Result instead of throwing. Start and end POST a JSON body carrying the match session id, while
 * the quota call sends a GET with the puuid as a query parameter. Every method sends the request,
 * turns a non-2xx status into a failure, and otherwise decodes the body into its response type.
 * Exceptions thrown while sending or decoding are logged and returned as failures. No mutable
 * state is shared between calls.
 */
package com.solsario.shared.data.repository

import co.touchlab.kermit.Logger
import com.solsario.shared.core.repository.CoachingRepository
import com.solsario.shared.datamodels.coaching.CoachingEndRequest
import com.solsario.shared.datamodels.coaching.CoachingEndResponse
import com.solsario.shared.datamodels.coaching.CoachingQuotaResponse
import com.solsario.shared.datamodels.coaching.CoachingStartRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json

/**
 * Endpoint URLs are built by plain string joining, so a base of "base" gives
 * "base/v1/coaching/start", and a trailing slash on the base would double the slash.
 */
class CoachingRepositoryImpl(
    private val httpClient: HttpClient,
    private val backendBaseUrl: String
) : CoachingRepository {

    private val log = Logger.withTag("CoachingRepositoryImpl")

    private val json = Json {
        ignoreUnknownKeys = true
    }

    override suspend fun startSession(matchSessionId: String): Result<CoachingEndResponse> {
        return try {
            val response = httpClient.post {
                url("$backendBaseUrl/v1/coaching/start")
                contentType(ContentType.Application.Json)
                setBody(CoachingStartRequest(matchSessionId = matchSessionId))
            }

            // This return leaves the function straight from inside try, so the body is never read.
            // A 404 becomes a failure whose message is "HTTP 404 Not Found".
            if (!response.status.isSuccess()) {
                log.e { "Failed to start coaching session: HTTP ${response.status}" }
                return Result.failure(Exception("HTTP ${response.status}"))
            }

            val data = response.body<CoachingEndResponse>()
            Result.success(data)
        } catch (e: Exception) {
            // Transport errors and body decoding errors both end up here, so callers can tell them
            // apart only by the exception carried in the failure.
            log.e(e) { "Exception starting coaching session" }
            Result.failure(e)
        }
    }

    override suspend fun endSession(matchSessionId: String): Result<CoachingEndResponse> {
        return try {
            val response = httpClient.post {
                url("$backendBaseUrl/v1/coaching/end")
                contentType(ContentType.Application.Json)
                setBody(CoachingEndRequest(matchSessionId = matchSessionId))
            }

            if (!response.status.isSuccess()) {
                log.e { "Failed to end coaching session: HTTP ${response.status}" }
                return Result.failure(Exception("HTTP ${response.status}"))
            }

            val data = response.body<CoachingEndResponse>()
            Result.success(data)
        } catch (e: Exception) {
            log.e(e) { "Exception ending coaching session" }
            Result.failure(e)
        }
    }

    override suspend fun getQuota(puuid: String): Result<CoachingQuotaResponse> {
        return try {
            val response = httpClient.get {
                url("$backendBaseUrl/v1/coaching/quota")
                // The puuid is sent as a query string, as in "quota?puuid=abc", instead of in a
                // request body.
                parameter("puuid", puuid)
            }

            if (!response.status.isSuccess()) {
                log.e { "Failed to get coaching quota: HTTP ${response.status}" }
                return Result.failure(Exception("HTTP ${response.status}"))
            }

            val data = response.body<CoachingQuotaResponse>()
            Result.success(data)
        } catch (e: Exception) {
            log.e(e) { "Exception getting coaching quota" }
            Result.failure(e)
        }
    }
}

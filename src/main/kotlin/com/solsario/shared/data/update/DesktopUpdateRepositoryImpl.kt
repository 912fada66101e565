/*
 * Queries the backend version endpoint and maps the reply to a Result. A 2xx status decodes the
 * body as UpdateCheckResponse, any other status becomes a failure naming that status, and thrown
 * exceptions are logged and returned as failures.
 */
package com.solsario.shared.data.update

import com.solsario.shared.core.repository.DesktopUpdateRepository
import com.solsario.shared.datamodels.update.UpdateCheckResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import org.slf4j.LoggerFactory

/**
 * Checks for desktop application updates by querying the backend version
 * endpoint.
 */
class DesktopUpdateRepositoryImpl(
    private val httpClient: HttpClient,
    private val backendBaseUrl: String
) : DesktopUpdateRepository {

    private val log = LoggerFactory.getLogger("DesktopUpdateRepository")

    override suspend fun checkVersion(): Result<UpdateCheckResponse> {
        return try {
            val response = httpClient.get("$backendBaseUrl/v1/desktop/version")
            // The status is checked before decoding, so a 503 reply, for example, skips body
            // parsing and fails with its status.
            if (response.status.value in 200..299) {
                val manifest = response.body<UpdateCheckResponse>()
                Result.success(manifest)
            } else {
                log.warn("Version check failed: HTTP {}", response.status)
                Result.failure(Exception("HTTP ${response.status}"))
            }
        } catch (e: Exception) {
            // This also catches errors thrown while decoding the body in the success branch.
            log.warn("Version check error: {}", e.message)
            Result.failure(e)
        }
    }
}

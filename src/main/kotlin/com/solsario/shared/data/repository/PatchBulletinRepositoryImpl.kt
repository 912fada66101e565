/*
 * Fetches a JSON array of version strings from the configured URL and wraps its first entry in a
 * PatchBulletinDto. Any exception from the request or from decoding is captured by runCatching,
 * logged, and returned as a failed Result.
 */
package com.solsario.shared.data.repository

import co.touchlab.kermit.Logger
import com.solsario.shared.core.repository.PatchBulletinRepository
import com.solsario.shared.datamodels.riot.PatchBulletinDto
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json

class PatchBulletinRepositoryImpl(
    private val httpClient: HttpClient,
    private val bulletinUrl: String
) : PatchBulletinRepository {

    private val log = Logger.withTag("PatchBulletin")
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun getLatestBulletin(): Result<PatchBulletinDto> = runCatching {
        val response = httpClient.get(bulletinUrl)
        val rawJson = response.bodyAsText()
        val versions = json.decodeFromString<List<String>>(rawJson)
        // The first array element is taken as the latest version, and an empty array yields
        // "Unknown" instead of a failure.
        val latestVersion = versions.firstOrNull() ?: "Unknown"
        val dto = PatchBulletinDto(patchVersion = latestVersion)
        log.d { "Bulletin loaded successfully: Patch ${dto.patchVersion}" }
        dto
    }.onFailure { error ->
        log.e { "Bulletin Load Error: ${error.message}" }
    }
}

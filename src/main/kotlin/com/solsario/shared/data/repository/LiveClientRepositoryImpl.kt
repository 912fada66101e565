package com.solsario.shared.data.repository

import com.solsario.shared.core.repository.LiveClientRepository
import com.solsario.shared.datamodels.riot.LiveClientDataDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.http.isSuccess

class LiveClientRepositoryImpl(
    private val httpClient: HttpClient
) : LiveClientRepository {

    // Local endpoint returning all live game data.
    override suspend fun getLiveMatchData(): Result<LiveClientDataDto> = runCatching {
        val response = httpClient.get("https://127.0.0.1:2999/liveclientdata/allgamedata")
        // Any non-2xx status becomes a plain Exception naming the status, which runCatching
        // reports as Result.failure.
        if (!response.status.isSuccess()) {
            throw Exception("Failed to fetch live client data: ${response.status}")
        }
        response.body()
    }
}

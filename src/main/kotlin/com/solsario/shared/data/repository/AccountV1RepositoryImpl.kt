/*
 * Looks up Riot accounts by Riot ID or by PUUID with a GET to the americas Account-V1 host,
 * sending the API key in the X-Riot-Token header. Both lookups work the same way: a 2xx response
 * is deserialized into AccountV1Response, and any other status becomes an AccountV1Exception whose
 * message depends on the status code. runCatching wraps all of it, including network and decoding
 * errors, so callers always get a Result instead of an exception.
 */
package com.solsario.shared.data.repository

import com.solsario.shared.core.repository.AccountV1Repository
import com.solsario.shared.datamodels.riot.AccountV1Response
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess

/**
 * Implementation of [AccountV1Repository].
 * Interacts directly with the Riot Games Account V1 endpoints over HTTP.
 *
 * @param httpClient The pre-configured Ktor HttpClient.
 * @param apiKey The Riot Games API Key.
 */
class AccountV1RepositoryImpl(
    private val httpClient: HttpClient,
    private val apiKey: String
) : AccountV1Repository {

    // Routing base url for Account-V1 data, using the 'americas' region.
    private val baseUrl = "https://americas.api.riotgames.com"

    /**
     * Example: gameName "Foo" and tagLine "NA1" request .../by-riot-id/Foo/NA1, and a 404 yields a
     * failure with the message "Riot ID not found: Foo#NA1".
     */
    override suspend fun getByRiotId(gameName: String, tagLine: String): Result<AccountV1Response> {
        return runCatching {
            val response = httpClient.get {
                url("$baseUrl/riot/account/v1/accounts/by-riot-id/$gameName/$tagLine")
                header("X-Riot-Token", apiKey)
            }

            // isSuccess accepts the whole 200–299 range, and body() decodes into the type inferred
            // from the function's return type.
            if (response.status.isSuccess()) {
                response.body()
            } else {
                // The when only chooses the message, since every branch throws and runCatching
                // turns the throw into Result.failure.
                when (response.status) {
                    HttpStatusCode.NotFound -> throw AccountV1Exception("Riot ID not found: $gameName#$tagLine")
                    HttpStatusCode.Forbidden -> throw AccountV1Exception("Invalid or unauthorized Riot API key")
                    HttpStatusCode.TooManyRequests -> throw AccountV1Exception("Rate limited by Riot API")
                    else -> throw AccountV1Exception("Riot API error: ${response.status}")
                }
            }
        }
    }

    /**
     * Uses the same request and error mapping as getByRiotId; only the path and the 404 message,
     * which quotes the PUUID, differ.
     */
    override suspend fun getByPuuid(puuid: String): Result<AccountV1Response> {
        return runCatching {
            val response = httpClient.get {
                url("$baseUrl/riot/account/v1/accounts/by-puuid/$puuid")
                header("X-Riot-Token", apiKey)
            }

            if (response.status.isSuccess()) {
                response.body()
            } else {
                when (response.status) {
                    HttpStatusCode.NotFound -> throw AccountV1Exception("PUUID not found: $puuid")
                    HttpStatusCode.Forbidden -> throw AccountV1Exception("Invalid or unauthorized Riot API key")
                    HttpStatusCode.TooManyRequests -> throw AccountV1Exception("Rate limited by Riot API")
                    else -> throw AccountV1Exception("Riot API error: ${response.status}")
                }
            }
        }
    }
}

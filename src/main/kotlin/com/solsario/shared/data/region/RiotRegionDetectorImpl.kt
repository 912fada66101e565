package com.solsario.shared.data.region

import co.touchlab.kermit.Logger
import com.solsario.shared.core.region.RiotRegionDetector
import io.ktor.client.HttpClient
import io.ktor.client.request.basicAuth
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.File
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Holds no cached state besides the injected client and logger, so each detect call reads the
 * lockfiles from disk again.
 */
class RiotRegionDetectorImpl(
    private val riotHttpClient: HttpClient,
) : RiotRegionDetector {

    private val log = Logger.withTag("RiotRegionDetector")

    override suspend fun detectRegion(): Result<String> = runCatching {
        val region = tryLockfiles("region") { port, password -> fetchRegion(port, password) }
        log.d { "Detected region: $region (${regionDisplayName(region)})" }
        region
    }

    override suspend fun detectCurrentSummoner(): Result<String> = runCatching {
        val name = tryLockfiles("summoner") { port, password -> fetchSummonerName(port, password) }
        log.d { "Detected summoner: $name" }
        name
    }

    /**
     * Tries each known lockfile path in order. For each existing, parseable lockfile,
     * calls [apiCall] with the stored port and password. Returns the first successful result.
     * Throws if all paths fail.
     */
    private suspend fun <T> tryLockfiles(
        label: String,
        apiCall: suspend (port: Int, password: String) -> T,
    ): T {
        val candidates = buildLockfilePaths()
        // Only the most recent failure is kept, so the thrown error describes the last path that
        // failed rather than the first.
        var lastError: Exception? = null
        for (path in candidates) {
            val file = File(path)
            // A missing file is skipped without touching lastError.
            if (!file.exists()) continue
            try {
                val content = file.readText().trim()
                // Lockfile format: processName:PID:port:password:protocol
                val parts = content.split(":")
                // Malformed contents move on to the next path without recording an error; for
                // "LeagueClient:1234:50000:pw:https" the port is 50000 and the password is "pw",
                // while a non-numeric third field fails toIntOrNull and is skipped.
                if (parts.size < 4) continue
                val port = parts[2].toIntOrNull() ?: continue
                val password = parts[3].takeIf { it.isNotBlank() } ?: continue
                // The first successful apiCall returns straight out of the loop; a failing call
                // records its error and moves on to the next candidate path instead of aborting.
                return try {
                    apiCall(port, password)
                } catch (e: Exception) {
                    lastError = e
                    log.d { "Lockfile $path failed for $label: ${e.message}" }
                    continue
                }
            } catch (e: Exception) {
                // Reached when reading the file throws; the error is recorded and the loop carries
                // on.
                lastError = e
            }
        }
        // A null lastError means every path was missing or unparseable, so a generic message is
        // thrown instead.
        throw lastError ?: Exception("No valid lockfile found – $label unavailable")
    }

    private fun buildLockfilePaths(): List<String> {
        val home = System.getProperty("user.home")
        // Paths built on LOCALAPPDATA are added only when it is non-blank, while paths built on
        // home are always added.
        val localAppData = System.getenv("LOCALAPPDATA")
        // List order sets priority: tryLockfiles stops at the first path whose lockfile exists,
        // parses and answers, so earlier entries win when several installs are present.
        return buildList {
            // macOS – League of Legends client
            add("/Applications/League of Legends.app/Contents/LoL/lockfile")
            add("$home/Applications/League of Legends.app/Contents/LoL/lockfile")
            add("$home/Library/Application Support/Riot Games/League of Legends/lockfile")
            // Windows – League of Legends client
            add("C:\\Riot Games\\League of Legends\\lockfile")
            if (!localAppData.isNullOrBlank()) add("$localAppData\\Riot Games\\League of Legends\\lockfile")
            // macOS – Riot Client launcher
            add("$home/Library/Application Support/Riot Games/Riot Client/lockfile")
            // Non-standard installs
            add("$home/Documents/League of Legends/lockfile")
            // Windows – Riot Client launcher
            if (!localAppData.isNullOrBlank()) add("$localAppData\\Riot Games\\Riot Client\\lockfile")
            // Windows – non-standard installs
            add("$home\\Documents\\League of Legends\\lockfile")
        }
    }

    /**
     * Fetches the player's current region.
     *
     * Attempt 1: GET /riotclient/region → returns the platform code directly.
     *   Requires Basic auth with the lockfile password.
     *
     * Attempt 2 (fallback): GET /lol-login/v1/session → idToken JWT → decode
     *   `lol_region[0].pid` claim.
     */
    private suspend fun fetchRegion(port: Int, password: String): String {
        // Attempt 1: /riotclient/region
        try {
            val response: HttpResponse = riotHttpClient.prepareGet("https://127.0.0.1:$port/riotclient/region") {
                basicAuth("riot", password)
                contentType(ContentType.Application.Json)
            }.execute()
            // A non-success status or any exception here is not treated as an error yet; control
            // drops through to the session fallback.
            if (response.status.isSuccess()) {
                // Strips whitespace and JSON quotes, so a body of "na1" in quotes becomes NA1.
                val body = response.bodyAsText().trim().replace("\"", "")
                return body.uppercase()
            }
        } catch (_: Exception) {
            // Fall through to session endpoint
        }

        // Attempt 2: /lol-login/v1/session idToken JWT fallback
        val response: HttpResponse = riotHttpClient.prepareGet("https://127.0.0.1:$port/lol-login/v1/session") {
            basicAuth("riot", password)
            contentType(ContentType.Application.Json)
        }.execute()
        // Unlike attempt 1, failures in the fallback propagate, which lets tryLockfiles move on to
        // the next lockfile.
        if (!response.status.isSuccess()) {
            throw Exception("LCU API returned ${response.status} – region check unavailable")
        }
        val body = response.bodyAsText()
        val json = Json.parseToJsonElement(body).jsonObject
        val idToken = json["idToken"]?.jsonPrimitive?.content
            ?: throw Exception("idToken not found in LCU login session – region check unavailable")

        // JWT payload is the second dot-delimited segment – decode without signature verification
        val parts = idToken.split(".")
        if (parts.size < 2) throw Exception("Invalid idToken format – region check unavailable")
        // The URL-safe decoder matches the alphabet of JWT segments and does not require padding;
        // invalid input makes it throw, and that exception also propagates.
        val payload = Base64.getUrlDecoder().decode(parts[1]).decodeToString()
        val payloadJson = Json.parseToJsonElement(payload).jsonObject

        // lol_region is a JSON array of objects; the first one carries the platform id in "pid"
        val pid = payloadJson["lol_region"]
            ?.jsonArray
            ?.firstOrNull()
            ?.jsonObject
            ?.get("pid")
            ?.jsonPrimitive
            ?.content
            ?: throw Exception("Platform ID not found in idToken – region check unavailable")

        // Uppercased the same way as attempt 1, so both routes return the same casing.
        return pid.uppercase()
    }

    /**
     * GET /lol-summoner/v1/current-summoner → "gameName", falling back to "displayName".
     */
    private suspend fun fetchSummonerName(port: Int, password: String): String {
        val response: HttpResponse = riotHttpClient.prepareGet("https://127.0.0.1:$port/lol-summoner/v1/current-summoner") {
            basicAuth("riot", password)
            contentType(ContentType.Application.Json)
        }.execute()
        if (!response.status.isSuccess()) {
            throw Exception("LCU API returned ${response.status} – summoner check unavailable")
        }
        val json = Json.parseToJsonElement(response.bodyAsText()).jsonObject
        // A blank gameName counts as missing, so an empty string falls through to displayName, and
        // if both are blank or absent the call throws.
        return json["gameName"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
            ?: json["displayName"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
            ?: throw Exception("gameName/displayName not found in LCU summoner response")
    }
}

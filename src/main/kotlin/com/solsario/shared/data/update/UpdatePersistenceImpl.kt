/*
 * Keeps two update settings, the ignored version and the last check time, as quoted string pairs
 * in a small brace-wrapped file under the user's home directory. Each read parses the whole file
 * into a map. Each write reads the file, changes one key and rewrites all of it, so the other key
 * survives. Read and write errors are logged and swallowed, and a failed read yields an empty map.
 */
package com.solsario.shared.data.update

import com.solsario.shared.core.update.UpdatePersistence

import java.io.File

import org.slf4j.LoggerFactory

/**
 * Persistence service for update-related state.
 * Stores user preferences and update metadata in a simple JSON-like text file.
 *
 * JSON path: ~/.punch/update.json
 */
class UpdatePersistenceImpl : UpdatePersistence {

    private val log = LoggerFactory.getLogger("UpdatePersistence")

    private val file: File = File(System.getProperty("user.home"), ".punch/update.json")

    private fun readMap(): MutableMap<String, String> {
        return try {
            if (file.exists()) {
                val text = file.readText()
                mutableMapOf<String, String>().apply {
                    // Example: {"a":"1","b":"2"} loses its braces, splits at commas, then splits
                    // each entry at its first colon and trims quotes, giving a=1 and b=2. An entry
                    // with no colon, or one that starts with a colon, is skipped.
                    text.trimStart('{').trimEnd('}')
                        .split(",")
                        .map { it.trim() }
                        .filter { it.isNotEmpty() }
                        .forEach { entry ->
                            val idx = entry.indexOf(':')
                            if (idx > 0) {
                                val k = entry.substring(0, idx).trim().trim('"')
                                val v = entry.substring(idx + 1).trim().trim('"')
                                this[k] = v
                            }
                        }
                }
            } else mutableMapOf()
        } catch (e: Exception) {
            log.warn("Failed to read update state: {}", e.message)
            mutableMapOf()
        }
    }

    private fun writeMap(map: Map<String, String>) {
        try {
            file.parentFile?.mkdirs()
            // Writes every entry as "key":"value" joined by commas inside braces; an empty map
            // writes {}.
            file.writeText(
                map.entries.joinToString(",") { """"${it.key}":"${it.value}"""" }
                    .let { "{$it}" },
            )
        } catch (e: Exception) {
            log.warn("Failed to write update state: {}", e.message)
        }
    }

    override fun readIgnoredVersion(): String? {
        // A blank stored value counts as no ignored version.
        return readMap()["ignoredVersion"]?.takeIf { it.isNotBlank() }
    }

    override fun writeIgnoredVersion(version: String) {
        // This read-modify-write keeps lastCheckTime when the ignored version changes.
        val map = readMap()
        map["ignoredVersion"] = version
        writeMap(map)
    }

    override fun readLastCheckTime(): Long {
        // A missing or unparsable value yields 0.
        return readMap()["lastCheckTime"]?.toLongOrNull() ?: 0L
    }

    override fun writeLastCheckTime(millis: Long) {
        val map = readMap()
        map["lastCheckTime"] = millis.toString()
        writeMap(map)
    }
}

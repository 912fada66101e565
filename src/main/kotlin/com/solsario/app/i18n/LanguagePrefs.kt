/*
 * Persists one language code as a key=value line; load returns null when the file or value is
 * missing or reading fails, and save ignores write errors.
 */
package com.solsario.app.i18n

import java.io.File

/**
 * Language persistence in ~/.punch/language.properties.
 */
internal object LanguagePrefs {
    private const val FILE_NAME = "language.properties"
    private const val KEY_CODE = "languageCode"

    private fun prefsFile(): File {
        val home = System.getProperty("user.home")
        val dir = File(home, ".punch")
        // Also runs on load, so even a read creates the directory.
        dir.mkdirs()
        return File(dir, FILE_NAME)
    }

    fun load(): String? {
        val file = prefsFile()
        if (!file.exists()) return null
        return try {
            // The first matching line wins, e.g. "languageCode= de " yields "de".
            file.readLines()
                .firstOrNull { it.startsWith("$KEY_CODE=") }
                ?.substringAfter("=")
                ?.trim()
                ?.takeIf { it.isNotBlank() }
        } catch (_: Throwable) {
            null
        }
    }

    fun save(languageCode: String) {
        try {
            val file = prefsFile()
            // Replaces the whole file, discarding any other lines.
            file.writeText("$KEY_CODE=$languageCode\n")
        } catch (_: Throwable) {
            // Best-effort only
        }
    }
}

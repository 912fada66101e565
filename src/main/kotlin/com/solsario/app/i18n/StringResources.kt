package com.solsario.app.i18n

import com.solsario.shared.core.config.Language
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale
import java.util.Properties

/**
 * All strings of the language of [Locale.getDefault] (the default language when there is no file for it),
 * from the resource strings/strings_<code>.properties.
 */
suspend fun loadAllStrings(): Map<String, String> = withContext(Dispatchers.IO) {
    // Language.fromCode maps a language with no file to the default language, whose code then
    // names the file.
    val code = Language.fromCode(Locale.getDefault().language).code
    val stream = ResourceStringsProvider::class.java.getResourceAsStream("/strings/strings_$code.properties")
        ?: return@withContext emptyMap()
    val properties = Properties()
    stream.reader(Charsets.UTF_8).use { properties.load(it) }
    properties.stringPropertyNames().associateWith { properties.getProperty(it) }
}

/*
 * Loads item icons from Data Dragon as Compose bitmaps. Each decoded image is cached by URL for
 * the rest of the process, so a recomposition or a second card for the same item skips the
 * download.
 */
package com.solsario.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import co.touchlab.kermit.Logger
import com.solsario.shared.core.config.AppConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image
import org.koin.compose.koinInject
import java.net.URI
import java.util.concurrent.ConcurrentHashMap

private val itemIconCache = ConcurrentHashMap<String, ImageBitmap>()

/**
 * The icon of an item from Data Dragon, for the game's patch ("15.24.734.7485" → "15.24.1").
 * Null until it has loaded, or when it cannot be loaded.
 */
@Composable
fun loadItemIcon(itemId: Int, gameVersion: String): ImageBitmap? {
    val baseUrl = koinInject<AppConfig>().ddragonBaseUrl
    // A version with no dot, such as "14", becomes "14.1".
    val patch = gameVersion.split('.').take(2).joinToString(".") + ".1"
    val url = "$baseUrl/cdn/$patch/img/item/$itemId.png"
    // Starts from the cached bitmap, if any, and restarts whenever the URL changes. A failed load
    // leaves null and caches nothing, so a later composition for the same URL tries again.
    val icon by produceState(itemIconCache[url], url) {
        if (value == null) {
            value = withContext(Dispatchers.IO) {
                runCatching {
                    Image.makeFromEncoded(URI(url).toURL().readBytes()).toComposeImageBitmap()
                        .also { itemIconCache[url] = it }
                }.onFailure { Logger.withTag("ItemIcons").w { "No icon for item $itemId: ${it.message}" } }
                    .getOrNull()
            }
        }
    }
    return icon
}

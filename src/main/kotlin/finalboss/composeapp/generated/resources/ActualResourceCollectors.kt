/*
 * Builds name-keyed maps of the drawable, string, string-array, plural and font resources, each
 * filled at most once on first read. Each lazy block creates a mutable map, hands it to collector
 * functions that add entries, and returns it; the Res extension properties expose the result as a
 * read-only Map. Only drawables and strings have collectors, so the other three maps stay empty.
 */
@file:OptIn(InternalResourceApi::class)

package finalboss.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * Kotlin's default lazy is synchronized, so concurrent first reads still build the map only once.
 */
private val allDrawableResourcesLazy = lazy {
    val map = mutableMapOf<String, DrawableResource>()
    _collectCommonMainDrawable0Resources(map)
    map
}
/**
 * The three string collectors run in this fixed order into one shared map.
 */
private val allStringResourcesLazy = lazy {
    val map = mutableMapOf<String, StringResource>()
    _collectCommonMainString0Resources(map)
    _collectCommonMainString1Resources(map)
    _collectCommonMainString2Resources(map)
    map
}
private val allStringArrayResourcesLazy = lazy {
    val map = mutableMapOf<String, StringArrayResource>()
    map
}
private val allPluralStringResourcesLazy = lazy {
    val map = mutableMapOf<String, PluralStringResource>()
    map
}
private val allFontResourcesLazy = lazy {
    val map = mutableMapOf<String, FontResource>()
    map
}

/**
 * Delegating to the lazy defers building the map until this property is first read.
 */
internal val Res.allDrawableResources: Map<String, DrawableResource> by allDrawableResourcesLazy

internal val Res.allStringResources: Map<String, StringResource> by allStringResourcesLazy

internal val Res.allStringArrayResources: Map<String, StringArrayResource> by allStringArrayResourcesLazy

internal val Res.allPluralStringResources: Map<String, PluralStringResource> by allPluralStringResourcesLazy

internal val Res.allFontResources: Map<String, FontResource> by allFontResourcesLazy

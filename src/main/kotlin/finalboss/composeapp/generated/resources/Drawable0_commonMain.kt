/*
 * Registers the drawable resource "logo", backed by one PNG file with no qualifiers, and adds it
 * to the drawable map.
 */
@file:OptIn(InternalResourceApi::class)

package finalboss.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Prefix joined to each relative file path, giving
 * "composeResources/finalboss.composeapp.generated.resources/drawable/logo.png" below.
 */
private const val MD: String = "composeResources/finalboss.composeapp.generated.resources/"

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Reading Res.drawable.logo here triggers its lazy initializer.
  map.put("logo", Res.drawable.logo)
}

internal val Res.drawable.logo: DrawableResource by lazy {
  DrawableResource("drawable:logo", setOf(
    ResourceItem(setOf(), "${MD}drawable/logo.png", -1, -1),
  ))
}

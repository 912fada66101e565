@file:OptIn(InternalResourceApi::class)

package finalboss.composeapp.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.StringResource

// The Compose Gradle plugin generates these collectors from composeResources/values*/strings.xml.
// This build has no such generator: the app's strings load from strings/strings_<code>.properties
// (com.solsario.app.i18n.loadAllStrings), so there are no string resources to collect.

internal fun _collectCommonMainString0Resources(map: MutableMap<String, StringResource>) {}

/**
 * This must stay because allStringResourcesLazy calls all three collectors.
 */
internal fun _collectCommonMainString1Resources(map: MutableMap<String, StringResource>) {}

internal fun _collectCommonMainString2Resources(map: MutableMap<String, StringResource>) {}

/*
 * Res roots the generated resource accessors. Its nested empty objects act as receivers for
 * extension properties such as Res.drawable.logo. readBytes and getUri resolve a relative path
 * against the shared resource directory.
 */
@file:OptIn(InternalResourceApi::class)

package finalboss.composeapp.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(ExperimentalResourceApi::class)
internal object Res {
  public object drawable

  public object string

  public object array

  public object plurals

  public object font

  /**
   * A relative path such as "drawable/logo.png" is prefixed before reading; suspends while the
   * bytes load.
   */
  public suspend fun readBytes(path: String): ByteArray =
    readResourceBytes("composeResources/finalboss.composeapp.generated.resources/" + path)

  public fun getUri(path: String): String =
    getResourceUri("composeResources/finalboss.composeapp.generated.resources/" + path)
}

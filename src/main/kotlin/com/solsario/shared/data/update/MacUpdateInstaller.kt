/*
 * Downloads a macOS update archive, stages the app bundle from it and hands off to a detached
 * shell helper that replaces the running bundle and relaunches it. downloadAndInstall fetches the
 * artifact with the mac URL and checksum, identifies ZIP or DMG from its bytes, then extracts it
 * with unzip or an hdiutil mount plus copy, finding the bundle by a depth-limited search. Every
 * step works inside one shared temp directory. The helper must be started only after staging,
 * because it waits for this process to exit before swapping; any failure before exit comes back as
 * a failed Result.
 */
package com.solsario.shared.data.update

import com.solsario.shared.core.update.PlatformUpdateInstaller
import com.solsario.shared.datamodels.update.UpdateCheckResponse
import io.ktor.client.HttpClient
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import kotlin.system.exitProcess
import org.slf4j.LoggerFactory

class MacUpdateInstaller(
  private val httpClient: HttpClient,
) : PlatformUpdateInstaller {
  private val log = LoggerFactory.getLogger("MacUpdateInstaller")

  override suspend fun downloadAndInstall(
    response: UpdateCheckResponse,
    onProgress: (Float) -> Unit,
  ): Result<Unit> {
    // Without this property there is no bundle to replace, so the call returns success without
    // downloading anything.
    val appPath = System.getProperty("jpackage.app-path")
    if (appPath == null) {
      log.warn("jpackage.app-path not set — skipping install")
      return Result.success(Unit)
    }

    val targetApp = File(appPath)
    // The fixed directory name means every run reuses and overwrites the same staging area.
    val tempDir = File(System.getProperty("java.io.tmpdir"), "punch_update").apply { mkdirs() }

    return runCatching {
      val artifact = File(tempDir, "Punch-Update.archive")

      // getOrThrow turns a failed download result into an exception that runCatching turns into
      // the returned failure.
      UpdateDownloadUtil.download(
        httpClient,
        response.downloadUrl.mac,
        artifact,
        response.checksum.mac,
        onProgress,
      ).getOrThrow()

      val newApp =
        when (detectKind(artifact)) {
          ArchiveKind.ZIP -> extractZipApp(tempDir, artifact)
          ArchiveKind.DMG -> extractDmgApp(artifact, tempDir)
          ArchiveKind.UNKNOWN -> throw IOException("Unsupported update archive format: ${artifact.name}")
        }

      // This check comes after extraction, so a missing target still leaves the staged files in
      // tempDir.
      if (!targetApp.exists()) throw IOException("Running app not found at ${targetApp.absolutePath}")
      launchSwap(newApp, targetApp, artifact, tempDir)

      log.info("Update helper launched. Exiting for install.")
      // The process must exit so the helper, after its pause, can move a bundle that is no longer
      // running.
      exitProcess(0)
    }
  }

  // ZIP is recognised by its local file header, DMG by the "koly" block in its trailer.
  private fun detectKind(file: File): ArchiveKind =
    when {
      file.hasMagicPrefix(zipMagic, ZIP_MAGIC_LENGTH) -> ArchiveKind.ZIP
      file.hasTrailerMagic(dmgMagic, DMG_TRAILER_LENGTH) -> ArchiveKind.DMG
      else -> ArchiveKind.UNKNOWN
    }

  private fun File.hasMagicPrefix(
    magic: ByteArray,
    readLength: Int,
  ): Boolean {
    val header = ByteArray(readLength)
    FileInputStream(this).use { input ->
      if (input.read(header) != readLength) return false
    }
    // copyOf(magic.size) limits the comparison to the first magic.size bytes; with 4 bytes read
    // and a 4-byte magic, the whole header is compared.
    return header.copyOf(magic.size).contentEquals(magic)
  }

  private fun File.hasTrailerMagic(
    magic: ByteArray,
    trailerLength: Int,
  ): Boolean {
    val length = length()
    if (length < trailerLength) return false
    val trailer = ByteArray(trailerLength)
    FileInputStream(this).use { input ->
      input.skip(length - trailerLength)
      if (input.read(trailer) != trailerLength) return false
    }
    return trailer.copyOf(magic.size).contentEquals(magic)
  }

  private fun extractZipApp(
    tempDir: File,
    zipFile: File,
  ): File {
    // The directory is cleared first so a bundle left from an earlier run cannot be found instead
    // of the new one.
    val extractDir = File(tempDir, "unpacked").apply { deleteRecursively(); mkdirs() }
    checkCommand(listOf("unzip", "-q", zipFile.absolutePath, "-d", extractDir.absolutePath), "Zip extraction failed")
    return locateApp(extractDir)
  }

  private fun extractDmgApp(
    dmgFile: File,
    tempDir: File,
  ): File {
    val mountPoint = File(tempDir, "mounted").apply { deleteRecursively(); mkdirs() }
    try {
      checkCommand(
        listOf("hdiutil", "attach", "-nobrowse", "-readonly", "-mountpoint", mountPoint.absolutePath, dmgFile.absolutePath),
        "DMG mount failed",
      )
      val mountedApp = locateApp(mountPoint)
      // The bundle is copied out because the mount is detached in the finally block before the
      // swap runs.
      val stagedApp = File(tempDir, APP_NAME).apply { deleteRecursively() }
      checkCommand(listOf("cp", "-R", mountedApp.absolutePath, stagedApp.absolutePath), "DMG app copy failed")
      return stagedApp
    } finally {
      try {
        // Detach errors are only logged, so they neither replace the staged result nor hide an
        // earlier exception.
        checkCommand(listOf("hdiutil", "detach", mountPoint.absolutePath), "DMG detach failed")
      } catch (e: IOException) {
        log.warn("DMG detach failed: {}", e.message)
      }
    }
  }

  private fun locateApp(base: File): File = findApp(base, 0) ?: throw IOException("$APP_NAME not found in archive")

  private fun findApp(
    dir: File,
    depth: Int,
  ): File? {
    // Starting at depth 0, a bundle at base/a/b/c/Punch.app is still found, but one level deeper
    // is not.
    if (depth > MAX_APP_SEARCH_DEPTH) return null
    val children = dir.listFiles().orEmpty()
    // Direct children are checked before descending, so a shallower match wins over a deeper one
    // under an earlier sibling.
    children.firstOrNull { it.isDirectory && it.name == APP_NAME }?.let { return it }
    for (child in children) {
      if (child.isDirectory) {
        findApp(child, depth + 1)?.let { return it }
      }
    }
    return null
  }

  private fun checkCommand(
    command: List<String>,
    failureMessage: String,
  ) {
    // Blocks until the command ends; only the exit code is checked and its output is not read.
    val exitCode = ProcessBuilder(command).start().waitFor()
    if (exitCode != EXIT_SUCCESS) {
      throw IOException("$failureMessage (exit code $exitCode): ${command.joinToString(" ")}")
    }
  }

  // Wraps a value in single quotes for the shell, escaping embedded single quotes.
  private fun shellQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"

  // Escapes a value for use inside an AppleScript string literal.
  private fun appleScriptEscape(value: String): String = value.replace("\\", "\\\\").replace("\"", "\\\"")

  // The helper waits for this process to exit, swaps the bundle with admin rights and relaunches the app.
  private fun launchSwap(
    newAppDir: File,
    targetAppDir: File,
    artifact: File,
    tempDir: File,
  ) {
    val helper = File(tempDir, "update-helper.sh")
    val appleScript = File(tempDir, "swap.scpt")
    val backupPath = targetAppDir.absolutePath + ".backup"

    // If the copy fails, the partial copy is removed, the backup is moved back and the chain exits
    // 1, so osascript fails and the helper keeps the backup.
    val swapCommand =
      "rm -rf ${shellQuote(backupPath)} && mv ${shellQuote(targetAppDir.absolutePath)} ${shellQuote(backupPath)}" +
        " && mkdir -p ${shellQuote("${targetAppDir.parent}")}" +
        " && { cp -R ${shellQuote(newAppDir.absolutePath)} ${shellQuote(targetAppDir.absolutePath)}" +
        " || { rm -rf ${shellQuote(targetAppDir.absolutePath)}; mv ${shellQuote(backupPath)} ${shellQuote(targetAppDir.absolutePath)}; exit 1; }; }"
    // The command is shell-quoted first and then AppleScript-escaped, because it passes through an
    // AppleScript string and then a shell.
    appleScript.writeText(
      "do shell script \"${appleScriptEscape(swapCommand)}\" with administrator privileges",
    )

    helper.writeText(
      buildString {
        appendLine("#!/bin/bash")
        // This fixed pause is the only thing that lets this process exit before the swap starts.
        appendLine("sleep $HELPER_SLEEP_SECONDS")
        // The backup is kept unless the swap succeeded
        appendLine("osascript ${shellQuote(appleScript.absolutePath)} && rm -rf ${shellQuote(backupPath)}")
        appendLine("rm -rf ${shellQuote(artifact.absolutePath)} ${shellQuote(appleScript.absolutePath)}")
        // This runs whether or not the swap succeeded, so after a failure the restored bundle is
        // opened.
        appendLine("open ${shellQuote(targetAppDir.absolutePath)}")
      },
    )
    helper.setExecutable(true)
    // The helper is started but not waited on.
    ProcessBuilder(helper.absolutePath).start()
  }
}

internal const val APP_NAME = "Punch.app"

internal const val EXIT_SUCCESS = 0

internal const val ZIP_MAGIC_LENGTH = 4

/**
 * The koly block occupies the final 512 bytes of a UDIF disk image.
 */
internal const val DMG_TRAILER_LENGTH = 512

internal const val MAX_APP_SEARCH_DEPTH = 3

internal const val HELPER_SLEEP_SECONDS = 2

internal val zipMagic = "PK\u0003\u0004".toByteArray(Charsets.US_ASCII)

internal val dmgMagic = "koly".toByteArray(Charsets.US_ASCII)

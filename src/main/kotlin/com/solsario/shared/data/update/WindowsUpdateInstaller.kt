/*
 * Downloads the Windows installer to a fixed temp folder, checks it against the expected SHA-256,
 * then hands installation to a batch script and ends the JVM. The script waits for this process to
 * exit, installs silently for the current user, relaunches the app and deletes the installer and
 * itself. A failed download comes back as a failed Result; on success the call never returns.
 */
package com.solsario.shared.data.update

import com.solsario.shared.core.update.PlatformUpdateInstaller
import com.solsario.shared.datamodels.update.UpdateCheckResponse
import io.ktor.client.HttpClient
import java.io.File
import kotlin.system.exitProcess
import org.slf4j.LoggerFactory

internal class WindowsUpdateInstaller(
    private val httpClient: HttpClient,
) : PlatformUpdateInstaller {

    private val log = LoggerFactory.getLogger("WindowsUpdateInstaller")

    override suspend fun downloadAndInstall(
        response: UpdateCheckResponse,
        onProgress: (Float) -> Unit,
    ): Result<Unit> {
        val tempDir = File(System.getProperty("java.io.tmpdir"), "punch_update").also { it.mkdirs() }
        val exeFile = File(tempDir, "Punch-Setup.exe")

        // getOrThrow inside runCatching turns a failed or mismatched download into Result.failure
        // before any script is written.
        return runCatching {
            // 1. Download the .exe
            UpdateDownloadUtil.download(
                client = httpClient,
                url = response.downloadUrl.windows,
                dest = exeFile,
                expectedSha256 = response.checksum.windows,
                onProgress = onProgress,
            ).getOrThrow()

            // 2. Create a helper batch script that waits briefly, then runs the installer
            val script = File(tempDir, "update-helper.bat")
            script.writeText(
                buildString {
                    appendLine("@echo off")
                    // Give the current process time to exit
                    appendLine("timeout /t 2 /nobreak >nul")
                    // Run the installer silently per-user
                    appendLine("start \"\" /wait \"${exeFile.absolutePath}\" /VERYSILENT /SUPPRESSMSGBOXES /CURRENTUSER /NORESTART")
                    // Relaunch the app
                    appendLine("start \"\" \"${System.getProperty("jpackage.app-path", "")}\"")
                    // Delete the installer, then this script
                    appendLine("del \"${exeFile.absolutePath}\"")
                    // Jumping to a missing label ends the batch parse first, so del can remove the
                    // running script without cmd then failing to read it.
                    appendLine("(goto) 2>nul & del \"%~f0\"")
                },
            )

            // 3. Launch the helper script
            ProcessBuilder("cmd.exe", "/c", "start", "/b", script.absolutePath)
                .start()
                .waitFor()

            log.info("Windows update helper launched. Exiting for install.")

            // 4. Exit the application so the installer can run
            exitProcess(0)
        }
    }
}

/**
 * Builds a shorter script of the same wait, install and relaunch shape from the given paths, with
 * /quiet switches and no cleanup lines.
 */
fun buildUpdateScript(exePath: String, appPath: String): String = buildString {
    appendLine("@echo off")
    appendLine("timeout /t 2 /nobreak >nul")
    appendLine("start \"\" /wait \"$exePath\" /quiet /norestart")
    appendLine("start \"\" \"$appPath\"")
}

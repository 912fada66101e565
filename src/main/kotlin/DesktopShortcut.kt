/*
 * Creates a desktop shortcut to the packaged launcher. On Windows it is a PowerShell-made .lnk, on
 * macOS a symbolic link to the app bundle, and on other systems a .desktop entry. Each branch
 * returns early when its shortcut already exists. Any failure is printed rather than thrown.
 */
import java.io.File

/**
 * A desktop shortcut to the packaged launcher (system property jpackage.app-path), made once.
 * Without a packaged launcher (a development run) nothing is made. Never throws.
 */
internal object DesktopShortcut {

    fun createIfMissing() {
        try {
            // Returns quietly when the property is unset or names a missing file, as in a
            // development run.
            val launcher = System.getProperty("jpackage.app-path")?.let(::File)?.takeIf { it.exists() } ?: return
            val desktop = File(System.getProperty("user.home"), "Desktop").takeIf { it.isDirectory } ?: return
            val os = System.getProperty("os.name").lowercase()
            when {
                os.contains("win") -> {
                    val link = File(desktop, "Punch.lnk")
                    if (link.exists()) return
                    // The link and target paths reach the script through environment variables, so
                    // quotes or spaces in them need no escaping in the command text.
                    val script = "\$s = (New-Object -ComObject WScript.Shell).CreateShortcut(\$env:PUNCH_LINK); " +
                        "\$s.TargetPath = \$env:PUNCH_TARGET; \$s.Save()"
                    ProcessBuilder("powershell", "-NoProfile", "-Command", script).apply {
                        environment()["PUNCH_LINK"] = link.absolutePath
                        environment()["PUNCH_TARGET"] = launcher.absolutePath
                    }.start().waitFor()
                }
                os.contains("mac") -> {
                    // The launcher is Punch.app/Contents/MacOS/Punch: link the bundle
                    val bundle = launcher.parentFile?.parentFile?.parentFile ?: return
                    val link = File(desktop, bundle.name)
                    if (link.exists()) return
                    java.nio.file.Files.createSymbolicLink(link.toPath(), bundle.toPath())
                }
                else -> {
                    val entry = File(desktop, "punch.desktop")
                    if (entry.exists()) return
                    entry.writeText("[Desktop Entry]\nType=Application\nName=Punch\nExec=\"${launcher.absolutePath}\"\n")
                    entry.setExecutable(true)
                }
            }
        } catch (t: Throwable) {
            println("[DesktopShortcut] not created: ${t.message}")
        }
    }
}

import androidx.compose.ui.window.application

import com.solsario.app.di.initKoin
import com.solsario.app.i18n.LanguagePrefs
import com.solsario.app.i18n.loadAllStrings
import com.solsario.app.i18n.toLocale
import com.solsario.shared.core.config.AppConfig
import com.solsario.shared.core.config.Environment
import com.solsario.shared.core.config.Language
import com.solsario.shared.core.config.LanguageConfig

import io.sentry.Sentry

import java.util.Locale

import kotlin.system.exitProcess

@Volatile
internal var activationRequested = false

private const val DEFAULT_SINGLE_INSTANCE_PORT = 52421
private const val ACTIVATION_TOKEN = "ACTIVATE"

/**
 * Reads the "always on top" overlay override.
 *
 * Enabled by default. Set PUNCH_FORCE_OVERLAY_TOPMOST=false
 * (or -DPUNCH_FORCE_OVERLAY_TOPMOST=false) to disable it.
 */
internal val forceOverlayTopmostEnabled: Boolean = run {
    val raw = System.getProperty("PUNCH_FORCE_OVERLAY_TOPMOST")
        ?: System.getenv("PUNCH_FORCE_OVERLAY_TOPMOST")
    // Only the text "false" in any letter case turns the override off. Any other value, such as
    // "0" or "no", keeps it on, and so does leaving it unset. The system property wins over the
    // env var.
    raw?.lowercase()?.let { it != "false" } ?: true
}

/**
 * Resolves the app configuration based on:
 * 1. PUNCH_ENVIRONMENT env var (explicit override)
 * 2. Current Git branch: main → PROD, all others → DEVELOP
 * 3. Falls back to PROD
 */
private fun resolveAppConfig(): AppConfig {
    // 1. Explicit env var override
    val envOverride = System.getenv("PUNCH_ENVIRONMENT")
    if (!envOverride.isNullOrBlank()) {
        return AppConfig(Environment.fromString(envOverride))
    }

    // 2. Detect current branch from .git/HEAD
    val branch = detectGitBranch()
    return when (branch) {
        "main" -> AppConfig(Environment.PROD)
        // No .git/HEAD, a detached HEAD or an unreadable file all give null, so these cases run as
        // PROD.
        null -> AppConfig(Environment.PROD)
        else -> AppConfig(Environment.DEVELOP)
    }
}

/**
 * Reads the current git branch from .git/HEAD.
 * Returns null if not in a git repo or detached HEAD.
 */
private fun detectGitBranch(): String? {
    // This is a relative path, so it is resolved against the working directory, not the install
    // location.
    val headFile = java.io.File(".git/HEAD")
    if (!headFile.exists()) return null
    return try {
        val content = headFile.readText().trim()
        if (content.startsWith("ref: refs/heads/")) {
            // For example, "ref: refs/heads/feature/x" becomes "feature/x", which maps to DEVELOP.
            content.removePrefix("ref: refs/heads/")
        } else {
            null // detached HEAD
        }
    } catch (_: Exception) { null }
}

fun main() {
    installCrashHandler()
    try {
        runMain()
    } catch (t: Throwable) {
        showErrorDialog("Punch failed to start", t)
        // Exit explicitly, because non-daemon threads such as AWT's would otherwise keep the JVM
        // running.
        exitProcess(1)
    }
}

private fun installCrashHandler() {
    Thread.setDefaultUncaughtExceptionHandler { _, t ->
        t.printStackTrace()
        // This only reports the error; the process keeps running.
        showErrorDialog("Unexpected error in Punch", t)
    }
}

private fun showErrorDialog(title: String, t: Throwable) {
    try {
        // The trace is cut to 2000 characters to keep the dialog a usable size.
        val message = "${t.message}\n\n${t.stackTraceToString().take(2000)}"
        javax.swing.JOptionPane.showMessageDialog(null, message, title, javax.swing.JOptionPane.ERROR_MESSAGE)
    } catch (_: Throwable) {
        try {
            java.io.File(System.getProperty("java.io.tmpdir"), "punch_crash_${System.currentTimeMillis()}.log")
                .writeText("$title\n${t.stackTraceToString()}")
        } catch (_: Throwable) {}
    }
}

/**
 * Picks the persisted language, falling back to the system locale's language,
 * and makes it the JVM default locale.
 */
private fun resolveLanguageConfig(): LanguageConfig {
    val persisted = LanguagePrefs.load()
    val language = persisted?.let { Language.fromCode(it) }
        ?: Language.fromCode(Locale.getDefault().language)
    Locale.setDefault(language.toLocale())
    return LanguageConfig(language)
}

private fun runMain() {
    System.setProperty("apple.awt.application.name", "Punch")
    initSentry()
    // A second launch exits here, before strings, Koin or the UI are loaded.
    enforceSingleInstance()
    val languageConfig = resolveLanguageConfig()
    // Load all locale strings into memory before Koin starts.
    val strings = kotlinx.coroutines.runBlocking {
        loadAllStrings()
    }.toMutableMap()
    val appConfig = resolveAppConfig()
    // App version: system property, then the lobby string, then a dev placeholder
    val version = System.getProperty("app.version")
        ?: strings["lobby_version"]
        ?: "v0.0.0-dev"
    initKoin(languageConfig, strings, appConfig, version)
    // Create the desktop shortcut if it doesn't exist yet.
    DesktopShortcut.createIfMissing()
    application {
        App()
    }
}

/**
 * Loopback socket lock — enforces a single Punch instance.
 *
 * If another instance is already listening on 127.0.0.1:PORT, the activation
 * token is sent to it and this process exits. Otherwise this process starts
 * listening and sets activationRequested whenever another launch connects.
 */
private fun enforceSingleInstance() {
    // Allow multiple instances in dev mode
    if (System.getProperty("finalboss.dev") == "true") return

    // A missing or non-numeric value falls back to the default port.
    val port = (System.getenv("SINGLE_INSTANCE_PORT")?.toIntOrNull() ?: DEFAULT_SINGLE_INSTANCE_PORT)

    try {
        java.net.Socket("127.0.0.1", port).use { socket ->
            val out = socket.getOutputStream()
            out.write(ACTIVATION_TOKEN.toByteArray(Charsets.UTF_8))
            out.flush()
        }
        kotlin.system.exitProcess(0)
    } catch (_: Exception) {
        // Nothing listening → we're the first instance. Proceed.
    }

    val server = try {
        java.net.ServerSocket(port, 0, java.net.InetAddress.getByName("127.0.0.1"))
    } catch (_: Exception) {
        // Port could not be bound; exit rather than run a second instance.
        kotlin.system.exitProcess(0)
    }

    // Accept loop runs on a daemon thread so Compose keeps the JVM alive.
    Thread {
        while (!server.isClosed) {
            try {
                // Only one byte is read, and its value is ignored.
                server.accept().use { client ->
                    client.getInputStream().read()
                }
                // Any connection counts as an activation request.
                activationRequested = true
            } catch (_: java.net.SocketException) {
                // Server closed — main thread is exiting the app.
                break
            } catch (_: Exception) {
                // Swallow transient errors and keep accepting.
            }
        }
    }.apply {
        isDaemon = true
        name = "single-instance-accept"
        start()
    }

    // ── Additional protection on Windows: file lock ──────────────────────
    if (System.getProperty("os.name").lowercase().contains("win")) {
        try {
            // If LOCALAPPDATA is unset, this returns from the function and the file lock is
            // skipped.
            val lockDir = java.io.File(System.getenv("LOCALAPPDATA") ?: return, "FinalBoss")
            lockDir.mkdirs()
            val lockFile = java.io.File(lockDir, "Punch.lock")
            val raf = java.io.RandomAccessFile(lockFile, "rw")
            val channel = raf.channel
            // This returns null when another process holds the lock. A lock already held inside
            // this JVM throws instead, which the outer catch swallows.
            val lock = channel.tryLock()
            if (lock == null) {
                channel.close()
                raf.close()
                kotlin.system.exitProcess(0)
            }
            // Hold lock for process lifetime
            Runtime.getRuntime().addShutdownHook(Thread {
                // This hook keeps a reference to the lock, so the lock stays held until shutdown.
                try { if (lock.isValid) lock.release(); channel.close(); raf.close() } catch (_: Exception) {}
            })
        } catch (_: Exception) {}
    }
}

/**
 * Initializes Sentry for crash reporting and performance monitoring.
 * Without SENTRY_DSN set, Sentry is not initialized.
 *
 * Sentry.close() is registered as a JVM shutdown hook to flush pending events on exit.
 */
private fun initSentry() {
    val dsn = System.getenv("SENTRY_DSN")
    // A blank DSN is treated the same as an unset one.
    if (dsn.isNullOrBlank()) return

    Sentry.init { options ->
        options.dsn = dsn
        // A rate of 1.0 traces every transaction.
        options.tracesSampleRate = 1.0
        options.environment = System.getenv("SENTRY_ENVIRONMENT") ?: "production"
        options.release = "1.0.0-beta"
    }

    // Flush pending crash events before the JVM exits.
    Runtime.getRuntime().addShutdownHook(Thread { Sentry.close() })
}

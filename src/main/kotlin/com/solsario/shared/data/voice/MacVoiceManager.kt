/*
 * Speaks messages with the macOS say command, picking a voice by the configured language and
 * queuing each utterance on one background thread.
 */
package com.solsario.shared.data.voice

import co.touchlab.kermit.Logger
import com.solsario.shared.core.config.LanguageConfig
import com.solsario.shared.core.voice.VoiceManager
import java.util.concurrent.Executors

class MacVoiceManager(private val languageConfig: LanguageConfig) : VoiceManager {
    private val log = Logger.withTag("VoiceManager")
    /**
     * A single worker plays messages one after another in call order, while speak itself returns
     * at once.
     */
    private val executor = Executors.newSingleThreadExecutor()
    override var volume: Float = 0.8f

    private val voiceName: String
        get() = if (languageConfig.languageCode == "es") "Paulina" else "Samantha"

    override fun speak(message: String) {
        log.d { "Speaking (${voiceName}): $message" }

        executor.execute {
            try {
                // volm is an embedded say command; at the default 0.8 the text is prefixed with
                // [[volm 0.8]].
                val process = ProcessBuilder("say", "-v", voiceName, "[[volm $volume]] $message").start()
                process.waitFor()
            } catch (e: Exception) {
                log.e { "Error in VoiceManager: ${e.message}" }
            }
        }
    }
}

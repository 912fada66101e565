package com.solsario.shared.data.voice

import co.touchlab.kermit.Logger
import com.solsario.shared.core.config.LanguageConfig
import com.solsario.shared.core.voice.VoiceManager
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class MacVoiceManager(private val languageConfig: LanguageConfig) : VoiceManager {

    private val log = Logger.withTag("VoiceManager")
    private val executor = Executors.newSingleThreadExecutor()
    private val speechSemaphore = Semaphore(1)

    override var volume: Float = 0.8f

    private fun getVoiceName(): String =
        if (languageConfig.languageCode == "es") "Paulina" else "Samantha"

    override fun speak(message: String) {
        log.d { "Speaking (${getVoiceName()}): $message" }
        executor.execute {
            runBlocking {
                speechSemaphore.withPermit {
                    try {
                        ProcessBuilder("say", "-v", getVoiceName(), message).start().waitFor()
                    } catch (e: Exception) {
                        log.e { "Error in VoiceManager: ${e.message}" }
                    }
                }
            }
        }
    }
}

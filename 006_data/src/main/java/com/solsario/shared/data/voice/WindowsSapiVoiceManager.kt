package com.solsario.shared.data.voice

import co.touchlab.kermit.Logger
import com.solsario.shared.core.config.LanguageConfig
import com.solsario.shared.core.voice.VoiceManager
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class WindowsSapiVoiceManager(private val languageConfig: LanguageConfig) : VoiceManager {

    private val log = Logger.withTag("VoiceManager")
    private val executor = Executors.newSingleThreadExecutor()
    private val speechSemaphore = Semaphore(1)

    override var volume: Float = 0.8f

    private fun getVoiceName(): String =
        if (languageConfig.languageCode == "es") "Microsoft Helena" else "Microsoft Zira"

    override fun speak(message: String) {
        log.d { "Speaking (${getVoiceName()}): $message" }
        executor.execute {
            runBlocking {
                speechSemaphore.withPermit {
                    try {
                        // PowerShell also treats typographic single quotes as string delimiters
                        val escaped = message.replace(Regex("['\u2018\u2019\u201A\u201B]"), "''")
                        val command = "Add-Type -AssemblyName System.Speech; " +
                            "\$voice = New-Object System.Speech.Synthesis.SpeechSynthesizer; " +
                            "\$voice.SelectVoice('${getVoiceName()}'); " +
                            "\$voice.Volume = ${(volume * 100).toInt()}; " +
                            "\$voice.Speak('$escaped')"
                        ProcessBuilder("powershell", "-Command", command).start().waitFor()
                    } catch (e: Exception) {
                        log.e { "Error in VoiceManager: ${e.message}" }
                    }
                }
            }
        }
    }
}

/*
 * Speaks messages through Windows System.Speech by running a PowerShell one-liner per message on a
 * single background thread, so utterances play in call order. The voice is chosen by language
 * code, and volume is read when each job runs.
 */
package com.solsario.shared.data.voice

import co.touchlab.kermit.Logger
import com.solsario.shared.core.config.LanguageConfig
import com.solsario.shared.core.voice.VoiceManager
import java.util.concurrent.Executors

class WindowsSapiVoiceManager(private val languageConfig: LanguageConfig) : VoiceManager {
    private val log = Logger.withTag("VoiceManager")
    private val executor = Executors.newSingleThreadExecutor()
    override var volume: Float = 0.8f

    private val voiceName: String
        get() = if (languageConfig.languageCode == "es") "Microsoft Helena" else "Microsoft Zira"

    override fun speak(message: String) {
        log.d { "Speaking (${voiceName}): $message" }

        executor.execute {
            try {
                // SAPI volume is an integer percentage: the default 0.8 becomes 80, and fractions
                // are truncated, so 0.555 gives 55.
                val volInt = (volume * 100).toInt()
                // The message is read from the environment so it is never parsed as PowerShell code
                val script = "Add-Type -AssemblyName System.Speech; " +
                        "\$voice = New-Object System.Speech.Synthesis.SpeechSynthesizer; " +
                        "\$voice.SelectVoice('$voiceName'); " +
                        "\$voice.Volume = $volInt; " +
                        "\$voice.Speak(\$env:VOICE_MESSAGE)"

                val builder = ProcessBuilder("powershell", "-Command", script)
                builder.environment()["VOICE_MESSAGE"] = message
                val process = builder.start()
                // Waiting keeps the worker busy until speech ends, which is what holds the next
                // queued message back.
                process.waitFor()
            } catch (e: Exception) {
                log.e { "Error in VoiceManager: ${e.message}" }
            }
        }
    }
}

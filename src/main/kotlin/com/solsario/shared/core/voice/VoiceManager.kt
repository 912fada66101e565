package com.solsario.shared.core.voice

/**
 * Implementations that don't override volume keep no written value, so reads still return 0.8.
 */
interface VoiceManager {
    fun speak(message: String)

    /**
     * TTS volume level.
     * Default implementation returns 0.8 and ignores writes.
     */
    var volume: Float
        get() = 0.8f
        set(_) {}
}

/*
 * A singleton of fixed Compose colors grouped by use; PunchDarkColorScheme maps several of them
 * onto Material color roles.
 */
package com.solsario.app.theme

import androidx.compose.ui.graphics.Color

object PunchColors {
    /**
     * Each literal is ARGB, and every value here starts with FF, so all these colors are fully
     * opaque.
     */
    val accent = Color(0xFFDCB8FF)
    val surface = Color(0xFF16213E)
    val stopRed = Color(0xFFE53935)


    // Card backgrounds
    val cardBlue = Color(0xFF1A237E)
    val cardGreen = Color(0xFF1B5E20)
    val cardRed = Color(0xFFB71C1C)
    val cardOrange = Color(0xFFE65100)
    val cardDark = Color(0xFF1A1A2E)



    // Text accents per card type
    val textBlue = Color(0xFF90CAF9)
    val textGreen = Color(0xFF81C784)
    val textRed = Color(0xFFEF9A9A)
    val textOrange = Color(0xFFFFCC80)
    val textGold = Color(0xFFE0D98C)

    // Overlay
    val overlayPurple = Color(0xFF6200EE)
    val overlayBuildGreen = Color(0xFF2E7D32)
    val overlayAdviceOrange = Color(0xFFE65100)
    val overlayBuildGreenLight = Color(0xFFA5D6A7)
}

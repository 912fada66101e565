/*
 * Declares a four-value enum; its ordinals follow declaration order, from SNOWBALLING at 0 to
 * SEVERE at 3.
 */
package com.solsario.shared.core.engine

enum class UnderperformanceSeverity { SNOWBALLING, ON_TRACK, CAUTION, SEVERE }

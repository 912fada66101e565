/*
 * Defines a fixed set of four serializable event kinds.
 */
package com.solsario.shared.datamodels.layerzero

import kotlinx.serialization.Serializable

/**
 * Serialized by constant name, so renaming a constant changes its encoded value.
 */
@Serializable
enum class AIEventTrigger {
    FIRST_TOWER,
    GOLD_DELTA,
    MAJOR_OBJECTIVE_LOST,
    PERIODIC_CHECK
}

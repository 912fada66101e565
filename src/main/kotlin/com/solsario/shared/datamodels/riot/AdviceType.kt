/*
 * Lists the advice categories as a serializable enum, encoded by constant name.
 */
package com.solsario.shared.datamodels.riot

import kotlinx.serialization.Serializable

@Serializable
enum class AdviceType {
    DANGER,
    INFO,
    POWER_SPIKE
}

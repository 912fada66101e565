/*
 * Serializable record for one numbered build step; only step and item are required.
 */
package com.solsario.shared.datamodels.advice

import kotlinx.serialization.Serializable

@Serializable
data class BuildStepDto(
    val step: Int,
    val item: String,
    val itemId: Int = 0,
    val gold: Int = 0,
    val rationale: String = "",
    val priority: String = "medium",
)

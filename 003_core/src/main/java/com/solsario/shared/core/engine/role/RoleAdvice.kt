package com.solsario.shared.core.engine.role

import com.solsario.shared.datamodels.riot.AdviceType

/**
 * Cross-platform advice output.
 */
data class RoleAdvice(
    val id: String,
    val message: String,
    val type: AdviceType,
    val priority: Int,
    /** Optional trigger under which this advice is cached, or null */
    val cacheTrigger: String? = null,
)

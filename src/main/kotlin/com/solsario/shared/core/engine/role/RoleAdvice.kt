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
) {
    /**
     * The engines' naming: [ruleId] for [id], [text] for [message], and the preemptive-cache trigger
     * as [triggerType] or [objectiveCacheTrigger].
     */
    constructor(
        id: String? = null,
        ruleId: String? = null,
        message: String? = null,
        text: String? = null,
        type: AdviceType,
        priority: Int,
        cacheTrigger: String? = null,
        triggerType: String? = null,
        objectiveCacheTrigger: String? = null,
    ) : this(
        requireNotNull(id ?: ruleId),
        requireNotNull(message ?: text),
        type,
        priority,
        cacheTrigger ?: triggerType ?: objectiveCacheTrigger,
    )
}

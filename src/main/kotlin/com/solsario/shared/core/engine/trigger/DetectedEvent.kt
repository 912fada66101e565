/*
 * One queued trigger, whose detail prefix sets its rank within a batch.
 */
package com.solsario.shared.core.engine.trigger

import com.solsario.shared.datamodels.layerzero.AIEventTrigger

/**
 * eventTime is the game time of the ingest call that queued it, not the time of the source event.
 */
data class DetectedEvent(
    val type: AIEventTrigger,
    val eventTime: Double,
    val detail: String
)

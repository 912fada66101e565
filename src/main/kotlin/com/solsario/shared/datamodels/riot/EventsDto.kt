/*
 * Wraps a JSON "Events" array of EventDto; an absent key yields an empty list.
 */
package com.solsario.shared.datamodels.riot

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EventsDto(
    @SerialName("Events") val events: List<EventDto>? = emptyList(),
)

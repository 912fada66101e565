package com.solsario.shared.datamodels.riot

import kotlinx.serialization.Serializable

@Serializable
data class EventsDto(
    val Events: List<EventDto>? = emptyList(),
)

/*
 * Serializable item with an id and a display name, both null when absent.
 */
package com.solsario.shared.datamodels.riot

import kotlinx.serialization.Serializable

@Serializable
data class ItemDto(
    val itemID: Int? = null,
    val displayName: String? = null
)

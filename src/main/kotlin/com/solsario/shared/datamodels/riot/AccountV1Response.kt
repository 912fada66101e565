/*
 * Serializable account record; only puuid is required, and the name and tag default to null.
 */
package com.solsario.shared.datamodels.riot

import kotlinx.serialization.Serializable

@Serializable
data class AccountV1Response(
    val puuid: String,
    val gameName: String? = null,
    val tagLine: String? = null
)

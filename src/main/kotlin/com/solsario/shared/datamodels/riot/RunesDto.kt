/*
 * Serializable rune selection; its defaults let absent keys decode as null or an empty list.
 */
package com.solsario.shared.datamodels.riot

import kotlinx.serialization.Serializable

@Serializable
data class RunesDto(
    val keystone: RuneDto? = null,
    val primaryRuneTree: RunePathDto? = null,
    val secondaryRuneTree: RunePathDto? = null,
    val generalRunes: List<RuneDto> = emptyList()
)

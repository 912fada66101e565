package com.solsario.shared.datamodels.riot

import kotlinx.serialization.Serializable

/**
 * Full rune page data.
 */
@Serializable
data class FullRunesDto(
    val keystone: RuneDetailDto? = null,
    val primaryRuneTree: RunePathDto? = null,
    val secondaryRuneTree: RunePathDto? = null,
    val generalRunes: List<RuneDetailDto> = emptyList(),
    val statRunes: List<StatRuneDto> = emptyList(),
)

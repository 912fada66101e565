package com.solsario.shared.datamodels.riot

import kotlinx.serialization.Serializable

/**
 * Generic DTO for the patch bulletin.
 */
@Serializable
data class PatchBulletinDto(
    val patchVersion: String = "1.0",
    val items: Map<String, ItemMetaDto> = emptyMap(),
    val champions: Map<String, ChampionMetaDto> = emptyMap(),
    val globalMeta: GlobalMetaDto = GlobalMetaDto(),
    val rules: List<HeuristicRuleDto> = emptyList()
)

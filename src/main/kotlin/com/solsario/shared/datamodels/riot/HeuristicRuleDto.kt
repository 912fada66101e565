/*
 * Holds one rule record that kotlinx.serialization can encode and decode, with fields missing from
 * the input taking the defaults below.
 */
package com.solsario.shared.datamodels.riot

import kotlinx.serialization.Serializable

@Serializable
data class HeuristicRuleDto(
    val id: String,
    val message: String,
    val minElo: String = "UNRANKED",
    val maxElo: String = "CHALLENGER",
    val priority: Int = 0,
    val type: AdviceType = AdviceType.INFO,
    val predicates: List<PredicateDto> = emptyList()
)

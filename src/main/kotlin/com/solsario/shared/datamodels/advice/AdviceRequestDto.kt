/*
 * Holds the data for one advice request as an immutable, kotlinx-serializable value: the player's
 * role, elo and game time, the allied and enemy champions, items, runes, session details and mode
 * flags, with changed variants made through copy().
 */
package com.solsario.shared.datamodels.advice

import com.solsario.shared.datamodels.riot.PatchBulletinDto
import com.solsario.shared.datamodels.riot.RunesDto
import kotlinx.serialization.Serializable

/**
 * Only userRole, userElo and gameTime lack defaults, so decoding fails if any is missing; every
 * other field falls back to its default, e.g. a payload without locale or userLevel yields "es_MX"
 * and 1. PatchBulletinDto, RunesDto and EnemyPlayerStatDto also need serializers.
 */
@Serializable
data class AdviceRequestDto(
    val userRole: String,
    val userElo: String,
    val gameTime: Double,
    val userChampionName: String? = null,
    val enemyChampionNames: List<String> = emptyList(),
    val allyChampionsByPosition: Map<String, String> = emptyMap(),
    val enemyChampionsByPosition: Map<String, String> = emptyMap(),
    val bulletin: PatchBulletinDto = PatchBulletinDto(),
    val outputLanguage: String = "Spanish (Latin America)",
    val locale: String = "es_MX",
    val region: String? = null,
    val currentItemIds: List<Int> = emptyList(),
    val ownedItemNames: List<String> = emptyList(),
    val enemyJungler: String? = null,
    val sessionId: String? = null,
    val playerRunes: RunesDto? = null,
    val side: String? = null,
    val recentlySpokenTopics: List<String> = emptyList(),
    val isFirstCall: Boolean = false,
    val recoveryMode: Boolean = false,
    val snowballMode: Boolean = false,
    val worstMetrics: List<String> = emptyList(),
    val includeBuild: Boolean = true,
    val previousBuildOrder: List<String>? = null,
    val triggerEvents: List<String> = emptyList(),
    val enemyPlayerStats: List<EnemyPlayerStatDto> = emptyList(),
    val userLevel: Int = 1
)

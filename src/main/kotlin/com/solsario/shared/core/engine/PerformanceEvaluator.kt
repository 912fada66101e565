/*
 * Turns a live-client snapshot into performance flags for the current user. It picks one enemy as
 * a baseline, packs both players' scores and levels with role, elo level, objective-event count
 * and team kills into a snapshot for the scoring engine, then maps SEVERE to recovery and
 * SNOWBALLING to snowball, passing the top deficits through.
 */
package com.solsario.shared.core.engine

import com.solsario.shared.core.engine.role.EloLevel
import com.solsario.shared.core.engine.role.RoleResolver
import com.solsario.shared.datamodels.riot.ActivePlayerDto
import com.solsario.shared.datamodels.riot.LiveClientDataDto
import com.solsario.shared.datamodels.riot.PlayerDto

class PerformanceEvaluator(
    private val engine: UnderperformanceScoringEngine = UnderperformanceScoringEngine(),
) {
    fun evaluate(
        data: LiveClientDataDto,
        currentUserPlayer: PlayerDto,
        activePlayer: ActivePlayerDto?,
        gameTime: Double,
        rawMode: String,
        resolvedElo: String,
    ): PerformanceFlags {
        // If the user has no scores, there is no usable enemy, or the chosen enemy has no scores,
        // the result is default flags with both modes off.
        val myScores = currentUserPlayer.scores ?: return PerformanceFlags()
        val enemies = data.allPlayers.filter { it.team != currentUserPlayer.team }
        val baseline = pickBaseline(enemies, currentUserPlayer) ?: return PerformanceFlags()
        val baselineScores = baseline.scores ?: return PerformanceFlags()

        // Allies include the current user, so the team kill total counts the user's own kills.
        val allies = data.allPlayers.filter { it.team == currentUserPlayer.team }
        // Level comes from the active-player record first, then the player list, then 1.
        val level = activePlayer?.level ?: currentUserPlayer.level ?: 1
        val objectiveCount = data.events?.events?.count { it.eventName in OBJECTIVE_EVENT_NAMES } ?: 0

        val result = engine.evaluate(
            PlayerPerformanceSnapshot(
                gameTime,
                myScores.kills,
                myScores.deaths,
                myScores.assists,
                myScores.creepScore,
                level,
                baselineScores.kills,
                baselineScores.deaths,
                baselineScores.assists,
                baselineScores.creepScore,
                baseline.level ?: 1,
                RoleResolver.resolve(currentUserPlayer, rawMode),
                EloLevel.fromRank(resolvedElo),
                objectiveCount,
                allies.sumOf { it.scores?.kills ?: 0 },
            ),
        )
        return PerformanceFlags(
            recoveryMode = result.severity == UnderperformanceSeverity.SEVERE,
            snowballMode = result.severity == UnderperformanceSeverity.SNOWBALLING,
            worstMetrics = result.topDeficits,
        )
    }

    /** Prefers the enemy in the same lane; otherwise the enemy with the best KDA. */
    private fun pickBaseline(enemies: List<PlayerDto>, currentUserPlayer: PlayerDto): PlayerDto? {
        val myPosition = RoleResolver.normalizePosition(currentUserPlayer.position)
        // A null own position never matches, so the lane check is skipped and the KDA fallback
        // decides.
        return enemies.firstOrNull { myPosition != null && RoleResolver.normalizePosition(it.position) == myPosition }
            ?: enemies.maxByOrNull {
                val s = it.scores
                // The score is (kills + assists) / deaths, with deaths floored at 1, so 4/0/6
                // gives 10.0. Players without scores rank 0.0, and on ties the first one is kept.
                if (s == null) 0.0
                else (s.kills + s.assists).toDouble() / maxOf(s.deaths, 1)
            }
    }

    private companion object {
        private val OBJECTIVE_EVENT_NAMES = setOf(
            "DragonKill", "BaronKill", "HeraldKill", "HordeKill", "AtakhanKill",
        )
    }
}

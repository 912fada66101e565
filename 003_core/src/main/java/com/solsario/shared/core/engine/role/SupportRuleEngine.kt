package com.solsario.shared.core.engine.role

import com.solsario.shared.core.config.Language
import com.solsario.shared.core.engine.BuildPlanStore
import com.solsario.shared.core.engine.role.support.SupportEarlyHeuristics
import com.solsario.shared.core.engine.role.support.SupportLateHeuristics
import com.solsario.shared.core.engine.role.support.SupportMidHeuristics
import com.solsario.shared.core.i18n.StringsProvider
import com.solsario.shared.datamodels.riot.AdviceType
import com.solsario.shared.datamodels.riot.LiveClientDataDto
import com.solsario.shared.datamodels.riot.PatchBulletinDto
import com.solsario.shared.datamodels.riot.matchesActivePlayer

class SupportRuleEngine(
    strings : StringsProvider,
    buildPlanStore: BuildPlanStore
) : BaseRoleRuleEngine(strings, "supp",800.0, buildPlanStore) {

    companion object {
        private const  val RULE_LEVEL6 = "supp_level6"
        private const val RULE_GOLD_BACK =  "supp_gold_back"
        private const val RULE_BUILD_REMINDER =  "supp_build_reminder"
        private const val RULE_IDLE = "supp_idle"

        private const val ITEM_WARDS_COOLDOWN = 120.0
        private const val BUILD_REMINDER_COOLDOWN = 60.0
        private const val IDLE_COOLDOWN = 120.0
        private const val MACRO_COOLDOWN = 120.0
    }

    private val processedEventIds: MutableSet<Int> = LinkedHashSet()
    private val supportEarlyHeuristics = SupportEarlyHeuristics(strings)
    private val supportLateHeuristics = SupportLateHeuristics(strings, processedEventIds)
    override val role: String = "SUPPORT"
    override var eloLevel: EloLevel? = null
    private var previousWardScore: Double? = null
    private var lastWardChangeTime: Double = 0.0
    private val supportMidHeuristics = SupportMidHeuristics(strings)

    override fun cooldownFor(ruleId: String): Double? = when (ruleId) {
        "supp_idle" -> 120.0
        "supp_level6" -> 120.0
        "supp_build_reminder" -> 60.0
        "supp_gold_back" -> 120.0
        else -> 120.0
    }

    override fun evaluate(
        current: LiveClientDataDto,
        previous: LiveClientDataDto?,
        bulletin: PatchBulletinDto,
        language: Language
    ): List<RoleAdvice> {

        val gameTime = current.gameData?.gameTime ?: return emptyList()
        val activePlayer = current.activePlayer ?: return emptyList()
        val advices = mutableListOf<RoleAdvice>()

        advices += supportEarlyHeuristics.evaluate(
            current = current,
            gameTime = gameTime,
            tuning = eloTuning,
            timings = objectiveTimings
        )

        advices += supportMidHeuristics.evaluate(
            current = current,
            gameTime = gameTime,
            tuning = eloTuning,
            timings = objectiveTimings
        )

        advices += supportLateHeuristics.evaluate(
            current = current,
            gameTime = gameTime,
            tuning =  eloTuning,
            timings = objectiveTimings
        )

        evaluateLevel6(activePlayer.level, gameTime, RULE_LEVEL6)?.let { advices += it }

        evaluateGoldBack(current, gameTime, RULE_GOLD_BACK)?.let { advices += it }


        evaluateBuildReminder(current, gameTime, RULE_BUILD_REMINDER)?.let { advices += it }
        evaluateIdle(current, previous, gameTime)?.let { advices += it }

        advices += evaluateGlobalObjectives(gameTime, current)


        return advices
    }


    override fun reset(){
        doResetCommon()
        supportEarlyHeuristics.reset()
        supportMidHeuristics.reset()
        supportLateHeuristics.reset()

        processedEventIds.clear()
        previousWardScore = null
        lastWardChangeTime = 0.0
    }

    private fun evaluateIdle(
        current: LiveClientDataDto,
        previous: LiveClientDataDto?,
        gameTime: Double
    ): RoleAdvice? {
        if (eloTuning != null && !eloTuning!!.enableAdvancedRules) return null
        if(isOnCooldown(RULE_IDLE, gameTime)) return null

        val me = current.allPlayers.firstOrNull { it.matchesActivePlayer(current.activePlayer) } ?: return null
        val myScores = me.scores ?: return null

        val currentWardScore = myScores.wardScore

        previousWardScore?.let { prev ->

            if (currentWardScore != prev) {
                lastWardChangeTime = gameTime
            }
        }

        // Inicializar si es la primera vez
        if(previousWardScore == null){
            lastWardChangeTime = gameTime
        }

        previousWardScore = currentWardScore


        val idleThreshold = eloTuning?.idleThresholdSeconds ?: IDLE_COOLDOWN. toDouble()


        val timeSinceLastWard = gameTime - lastWardChangeTime

        if (timeSinceLastWard < idleThreshold) return null

        setCooldown(RULE_IDLE, gameTime)

        return RoleAdvice(RULE_IDLE,strings.get(RULE_IDLE), AdviceType.INFO, priority = 55)

    }



}

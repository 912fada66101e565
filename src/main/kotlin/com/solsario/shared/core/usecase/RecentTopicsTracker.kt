/*
 * Keeps a rolling log of spoken topics, each stamped with the game time, capped at the 20 newest.
 * It answers which distinct topics fall inside a recent time window. ruleIdToTopic reduces rule
 * ids to those topic names, and reset empties the log.
 */
package com.solsario.shared.core.usecase

/**
 * Rastrea los topics hablados recientemente.
 */
class RecentTopicsTracker {
    private val topicHistory = mutableListOf<Pair<String, Double>>() // (topic, gameTimeSeconds)

    fun recordSpoken(topic: String, gameTime: Double) {
        topicHistory.add(topic to gameTime)
        // Mantener últimos 20 topics
        if (topicHistory.size > 20) topicHistory.removeAt(0)
    }

    fun getRecentTopics(withinSeconds: Double, gameTime: Double): List<String> {
        return topicHistory
            .filter { (gameTime - it.second) < withinSeconds }
            .map { it.first }
            .distinct()
    }

    fun reset() {
        topicHistory.clear()
    }

    companion object {
        /**
         * Mapea un ruleId a una categoría simple.
         */
        fun ruleIdToTopic(ruleId: String): String = when {
            ruleId.isEmpty() -> "other"
            ruleId.contains("voidgrub") || ruleId.contains("grubs") -> "voidgrubs"
            ruleId.contains("dragon") -> "dragon"
            ruleId.contains("baron") -> "baron"
            ruleId.contains("herald") -> "herald"
            ruleId.contains("elder") -> "elder"
            ruleId.contains("soul") -> "soul"
            ruleId.contains("gold_back") -> "gold_back"
            ruleId.contains("build") -> "build_item"
            ruleId.contains("vision") || ruleId.contains("ward") -> "vision"
            ruleId.contains("tracking") -> "tracking"
            ruleId.contains("roam") -> "roam"
            ruleId.contains("idle") -> "idle"
            ruleId.contains("level6") -> "level6"
            ruleId.contains("split") -> "split"
            ruleId.contains("tp") || ruleId.contains("teleport") -> "tp"
            else -> "other"
        }
    }
}

/*
 * Picks the rule engine for a role from a map whose keys must be uppercase, falling back to an
 * alias, then "FILL", then any registered engine.
 */
package com.solsario.shared.core.engine.role

class RoleEngineSelector(
    private val engines:  Map<String, RoleRuleEngine>
){


    fun select(role: String): RoleRuleEngine {

        val normalizedRole = role.uppercase().trim()

        // Lookup order, e.g. " jg " becomes "JG" and then "JUNGLE"; only an empty map reaches the
        // error.
        return engines[normalizedRole]
            ?: engines[normalizedRole.alias()]
            ?: engines["FILL"]
            ?: engines.values.firstOrNull()
            ?: error("No RoleRuleEngine registered for role '$role'. Available: ${engines.keys}")
    }

    private fun String.alias() : String? = when(this){
        "MIDDLE" -> "MID"
        "SUP" -> "SUPPORT"
        "JG" -> "JUNGLE"
        "CARRY" ,"ADC" , "BOTTOM" ->"BOT"
        else -> null
    }

}

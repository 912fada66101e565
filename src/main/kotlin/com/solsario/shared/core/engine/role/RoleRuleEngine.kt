package com.solsario.shared.core.engine.role

import com.solsario.shared.core.config.Language
import com.solsario.shared.datamodels.riot.LiveClientDataDto
import com.solsario.shared.datamodels.riot.PatchBulletinDto

/**
 * Contracto comun para los motores de reglas por rol.
 */
interface RoleRuleEngine {

    /**
     * The selector looks up engines by their map keys, not by this property.
     */
    val role: String

    /**
     * This can be reassigned on a live engine, so later evaluate calls see the new timings.
     */
    var objectiveTimings: ObjectiveTimings
    /**
     * This is nullable, so implementations must handle evaluating before any level is assigned.
     */
    var eloLevel: EloLevel?



    fun setEloTuning(config: EloTuningConfig)


    /**
     * Evalua el estado del juego actual devolviendo una lista de consejos
     *
     * @param current Snapshot de datos del juego actual.
     * @param previous Snapshot anterior.
     * @param bulletin Datos de patch actual.
     *@param language Idioma para la lientalizacion.
     */
    fun evaluate(
        current: LiveClientDataDto,
        previous: LiveClientDataDto?,
        bulletin: PatchBulletinDto,
        language: Language = Language.ENGLISH
    ):  List< RoleAdvice>

    /**
     * Resetear el estado del motor.
     */
    fun reset()

    /**
     * Actualizar el plan de build order.
     * @param names Nombres de los items del plan.
     * @param ids Ids numericos de los items del plan.
     */
    fun updateBuildOrder(names: List<String>, ids: List<Int>)


    /**
     * Fuerza a re-evaluar el siguiente item recomendado.
     */
    fun forceBuildReevaluate(current: LiveClientDataDto, gameTime: Double): RoleAdvice?

}

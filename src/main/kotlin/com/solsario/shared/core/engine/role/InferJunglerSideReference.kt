/*
 * Wraps JungleRuleEngine.inferJunglerSide as a function value bound to one engine instance. It can
 * then be passed wherever a (LiveClientDataDto, PlayerDto) -> String is expected.
 */
package com.solsario.shared.core.engine.role

import com.solsario.shared.datamodels.riot.LiveClientDataDto
import com.solsario.shared.datamodels.riot.PlayerDto

// Bound reference to JungleRuleEngine.inferJunglerSide
internal class InferJunglerSideReference(
    @JvmField val receiver: JungleRuleEngine,
) : (LiveClientDataDto, PlayerDto) -> String {
    override fun invoke(data: LiveClientDataDto, enemyJungler: PlayerDto): String {
        return receiver.inferJunglerSide(data, enemyJungler)
    }
}

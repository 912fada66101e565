package com.solsario.shared.core.engine.role

import com.solsario.shared.datamodels.riot.LiveClientDataDto
import com.solsario.shared.datamodels.riot.PlayerDto

// Bound reference to JungleRuleEngine.inferJunglerSide
internal class JungleRuleEngineClosure5(
    @JvmField val receiver: JungleRuleEngine,
) : (LiveClientDataDto, PlayerDto) -> String {
    override fun invoke(p1: LiveClientDataDto, p2: PlayerDto): String {
        return receiver.inferJunglerSide(p1, p2)
    }
}

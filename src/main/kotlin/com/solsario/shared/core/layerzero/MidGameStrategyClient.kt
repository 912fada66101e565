/*
 * Abstracts the service that turns a prompt and match data into strategies.
 */
package com.solsario.shared.core.layerzero

import com.solsario.shared.datamodels.layerzero.LayerZeroResponse

interface MidGameStrategyClient {
    fun isInCooldown(): Boolean
    suspend fun generateStrategy(prompt: String, riotData: String): kotlin.Result<LayerZeroResponse>
}

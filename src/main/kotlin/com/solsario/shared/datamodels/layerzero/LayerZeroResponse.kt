package com.solsario.shared.datamodels.layerzero

import com.solsario.shared.datamodels.advice.BuildStepDto
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Respuesta con el Plan Estratégico
@Serializable
data class LayerZeroResponse(
    @SerialName("strategic_plan") val strategicPlan: String? = null,
    @SerialName("itemization_advice") val itemizationAdvice: String? = null,
    @SerialName("voice_summary") val voiceSummary: String = "Estrategia actualizada.",
    @SerialName("risk_level") val riskLevel: String? = "Bajo",
    @SerialName("full_build_order") val fullBuildOrder: List<String> = emptyList(),
    @SerialName("full_build_order_ids") val fullBuildOrderIds: List<Int> = emptyList(),
    @SerialName("build_plan") val buildPlan: List<BuildStepDto> = emptyList()
)

package com.solsario.shared.core.usecase

import com.solsario.shared.datamodels.layerzero.LayerZeroResponse

public data class DisplayStrategy(
    val strategy: LayerZeroResponse?,
    val showBuildCard: Boolean
)

package com.solsario.shared.datamodels.riot

import kotlinx.serialization.Serializable

/** Patch bulletin entry for a champion; no field is read yet. */
@Serializable
class ChampionMetaDto

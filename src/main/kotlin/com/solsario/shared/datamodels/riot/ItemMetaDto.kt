package com.solsario.shared.datamodels.riot

import kotlinx.serialization.Serializable

/** Patch bulletin entry for an item; no field is read yet. */
@Serializable
class ItemMetaDto

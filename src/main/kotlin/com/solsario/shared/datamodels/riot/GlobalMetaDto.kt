package com.solsario.shared.datamodels.riot

import kotlinx.serialization.Serializable

/** Patch-wide bulletin data; no field is read yet. */
@Serializable
class GlobalMetaDto

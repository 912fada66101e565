package com.solsario.shared.datamodels.riot

import kotlinx.serialization.Serializable

/** Condition of a [HeuristicRuleDto]; no field is read yet. */
@Serializable
class PredicateDto

@file:JvmName("EventDtoFlags")

package com.solsario.shared.datamodels.riot

/**
 * Property forms of [EventDto]'s event checks, as the trigger detector and the engines read them.
 */
val EventDto.isTurretKilled: Boolean get() = isTurretKilled()
val EventDto.isBaronKill: Boolean get() = isBaronKill()
val EventDto.isDragonKill: Boolean get() = isDragonKill()
val EventDto.isHeraldKill: Boolean get() = isHeraldKill()
val EventDto.isVoidgrubKill: Boolean get() = isVoidgrubKill()
val EventDto.isInhibKilled: Boolean get() = isInhibKilled()
val EventDto.isNexusTurretKill: Boolean get() = isNexusTurretKill()
val EventDto.isAce: Boolean get() = isAce()

@file:JvmName("MacUpdateInstallerKt")

package com.solsario.shared.data.update

internal const val APP_NAME = "Punch.app"

internal const val EXIT_SUCCESS = 0

internal const val ZIP_MAGIC_LENGTH = 4

internal const val DMG_TRAILER_LENGTH = 512

internal const val MAX_APP_SEARCH_DEPTH = 3

internal const val HELPER_SLEEP_SECONDS = 2

internal val zipMagic = "PK\u0003\u0004".toByteArray(Charsets.US_ASCII)

internal val dmgMagic = "koly".toByteArray(Charsets.US_ASCII)

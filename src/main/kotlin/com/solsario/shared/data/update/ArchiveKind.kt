package com.solsario.shared.data.update

/** Archive formats. */
internal enum class ArchiveKind { ZIP, DMG, UNKNOWN }

/*
 * Defines five tower tier constants, including an UNKNOWN entry.
 */
package com.solsario.shared.datamodels.riot

enum class TowerTier {
    OUTER,
    INNER,
    INHIBITOR,
    NEXUS,
    UNKNOWN,
}

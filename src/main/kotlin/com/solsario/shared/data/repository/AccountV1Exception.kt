package com.solsario.shared.data.repository

/**
 * Exception thrown when the Riot Account V1 API operations fail.
 */
class AccountV1Exception(message: String) : Exception(message)

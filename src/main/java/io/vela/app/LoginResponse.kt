/*
 * Serializable login reply: token, customer_id, and kind, which defaults to "b2c" when absent.
 */
package io.vela.app

import kotlinx.serialization.Serializable

@Serializable data class LoginResponse(val token: String, val customer_id: String, val kind: String = "b2c")

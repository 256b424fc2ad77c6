/*
 * A customer record holding an id, an email, a balance in bytes and gigabytes, and an optional
 * subscription.
 */
package io.vela.app

import kotlinx.serialization.Serializable

@Serializable
data class MeResponse(
    val customer_id: String,
    val email: String,
    val balance_bytes: Long,
    val balance_gb: Double,
    val subscription: Subscription? = null,
)

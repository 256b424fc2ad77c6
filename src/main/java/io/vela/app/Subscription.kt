/*
 * Holds a plan id, a status and an optional renews_at value; any absent field decodes to its
 * default.
 */
package io.vela.app

import kotlinx.serialization.Serializable

@Serializable
data class Subscription(
    val plan_id: String = "",
    val status: String = "",
    val renews_at: String? = null,
)

package io.vela.app

import kotlinx.serialization.Serializable

/**
 * Decoded tunnel credential with the SOCKS5 and HTTP proxy endpoints.
 */
@Serializable
data class TunnelCredential(
    val socks5_username: String,
    val socks5_password: String,
    val socks5_host: String,
    val socks5_port: Int,
    val http_proxy_host: String,
    val http_proxy_port: Int,
    val sticky_minutes: Int,
)

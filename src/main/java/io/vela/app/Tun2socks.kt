package io.vela.app

/**
 * Thin JNI bridge to the native tunnel library.
 */
object Tun2socks {
    init {
        // Runs on first access to this object; if loading fails, every later use of Tun2socks
        // fails too.
        System.loadLibrary("vela_tun")
    }

    @JvmStatic external fun nativeStart(yaml: ByteArray, tunFd: Int): Int
    @JvmStatic external fun nativeQuit()
    @JvmStatic external fun nativeStats(): LongArray

    /**
     * Build a yaml buffer that points the native tunnel at the given SOCKS5 server,
     * authenticating with the given username and password.
     */
    fun buildConfig(socks5Host: String, socks5Port: Int, username: String, password: String): ByteArray {
        val yaml = StringBuilder().apply {
            append("tunnel:\n")
            append("  name: tun0\n")
            append("  mtu: 8500\n")
            append("  ipv4: 198.18.0.1\n")
            append("  ipv6: 'fc00::1'\n")
            append("  multi-queue: false\n")
            append("  post-up-script: ''\n")
            append("  pre-down-script: ''\n\n")
            append("socks5:\n")
            // Host and port are written unquoted and unescaped, so the host must be a plain YAML
            // scalar with no newline, quote or ": ".
            append("  address: $socks5Host\n")
            append("  port: $socks5Port\n")
            append("  udp: 'udp'\n")
            // Single-quoting with doubled quotes keeps ':', '#' or leading spaces in credentials
            // literal.
            append("  username: '" + escape(username) + "'\n")
            append("  password: '" + escape(password) + "'\n")
            append("  mark: 0\n")
            append("  pipeline: false\n\n")
            append("misc:\n")
            append("  task-stack-size: 20480\n")
            append("  connect-timeout: 5000\n")
            append("  read-write-timeout: 60000\n")
            append("  log-file: stderr\n")
            append("  log-level: warn\n")
            append("  limit-nofile: 65535\n")
        }.toString()
        return yaml.toByteArray(Charsets.UTF_8)
    }

    // Doubles single quotes so the value stays valid inside a single-quoted YAML string.
    private fun escape(s: String): String = s.replace("'", "''")
}

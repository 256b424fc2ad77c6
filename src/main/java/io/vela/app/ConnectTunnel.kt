/*
 * Runs as a coroutine body that asks the account server for credentials for the chosen country and
 * service and hands them to startTunnel. It reports the outcome through shared Compose state:
 * connected on success, or err on any failure. The states are read when the coroutine runs, not
 * when it is built.
 */
package io.vela.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Fetches tunnel credentials and starts the tunnel.
internal class ConnectTunnel(
    private val startTunnel: (TunnelCredential) -> Unit,
    private val token: MutableState<String?>,
    private val country: MutableState<String>,
    private val service: MutableState<String>,
    private val connected: MutableState<Boolean>,
    private val err: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // A null token makes !! throw NullPointerException, which the catch below records in
            // err.
            val credential = Api.connect(token.value!!, country.value, service.value).getOrThrow()
            startTunnel(credential)
            // Set only when startTunnel returns without throwing.
            connected.value = true
        } catch (ex: Exception) {
            // An exception without a message sets err to null here, so nothing is shown, unlike
            // LoginAndLoad's "failed" fallback.
            err.value = ex.message
        }
    }
}

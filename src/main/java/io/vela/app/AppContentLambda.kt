/*
 * Fills the padded content area with one of two screens, chosen only by whether tokenState holds a
 * value: a login card while it is null, and a dashboard otherwise. All shown data lives in the
 * MutableState holders passed in, so writes from callbacks here, or from the blocks launched on
 * scope, recompose this view. Starting and stopping the tunnel and reading its traffic counters
 * come in as plain functions.
 */
package io.vela.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AppContentLambda(
  private val stopTunnel: () -> Unit,
  private val bytesUp: () -> Long,
  private val bytesDown: () -> Long,
  private val tokenState: MutableState<String?>,
  private val scope: CoroutineScope,
  private val ctx: Context,
  private val errState: MutableState<String?>,
  private val emailState: MutableState<String>,
  private val countryState: MutableState<String>,
  private val serviceState: MutableState<String>,
  private val meState: MutableState<MeResponse?>,
  private val connectedState: MutableState<Boolean>,
  private val startTunnel: (TunnelCredential) -> Unit,
) {
  @Composable
  operator fun invoke(pad: PaddingValues) {
    Column(
      Modifier.padding(pad).padding(20.dp).fillMaxSize(),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // Clearing the token, as logout does, makes the next recomposition show LoginCard again.
      if (tokenState.value == null) {
        // Each submit launches a new LoginAndLoad coroutine on scope with the entered email and
        // password and the shared states. Reading errState here lets an error written there show
        // on the card.
        LoginCard(
          onAuth = { e, p -> scope.launch(block = LoginAndLoad(e, p, ctx, errState, tokenState, emailState, countryState, serviceState, meState)) },
          error = errState.value,
        )
      } else {
        // Country and service picks write straight to their states, which ConnectTunnel and
        // SaveRoute later read. Logout stops the tunnel and clears the token and user before
        // launching SaveRoute. Country and service are kept.
        DashboardScreen(
          me = meState.value,
          email = emailState.value,
          country = countryState.value,
          onCountry = { c -> countryState.value = c },
          service = serviceState.value,
          onService = { s -> serviceState.value = s },
          connected = connectedState.value,
          onConnect = { scope.launch(block = ConnectTunnel(startTunnel, tokenState, countryState, serviceState, connectedState, errState)) },
          onDisconnect = {
            stopTunnel()
            connectedState.value = false
          },
          bytesUp = bytesUp,
          bytesDown = bytesDown,
          onLogout = {
            stopTunnel()
            connectedState.value = false
            tokenState.value = null
            meState.value = null
            scope.launch(block = SaveRoute(ctx, countryState, serviceState))
          },
          onTopup = { scope.launch(block = TopUpCheckout(ctx, tokenState, errState)) },
          onSubscribe = { scope.launch(block = SubscribeCheckout(ctx, tokenState, errState)) },
          error = errState.value,
        )
      }
    }
  }
}

package io.vela.app

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

class MainActivity : ComponentActivity() {
  // Credential kept while the VPN permission dialog is showing.
  private var pendingCred: TunnelCredential? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContent {
      MaterialTheme(colorScheme = darkColorScheme(
        primary = Accent, onPrimary = Color.Black, background = Bg,
        onBackground = Ink, surface = Card, onSurface = Ink, outline = Line
      )) {
        Surface(Modifier.fillMaxSize(), color = Bg) {
          // If nativeStats returns too few entries, the counters read as 0 instead of throwing.
          App(
            onConnect = { cred -> requestVpnAndStart(cred) },
            onDisconnect = { stopTunnel() },
            rxGb = { Tun2socks.nativeStats().getOrNull(1) ?: 0L },
            txGb = { Tun2socks.nativeStats().getOrNull(3) ?: 0L }
          )
        }
      }
    }
  }

  private fun requestVpnAndStart(cred: TunnelCredential) {
    // prepare returns null once VPN consent is already granted, so the service starts at once.
    val intent = VpnService.prepare(this)
    if (intent != null) {
      // Held until onActivityResult, since the consent result carries no credential.
      pendingCred = cred
      @Suppress("DEPRECATION") startActivityForResult(intent, REQ_VPN)
    } else {
      launchService(cred)
    }
  }

  private fun launchService(cred: TunnelCredential) {
    val svc = Intent(this, VelaVpnService::class.java)
      .setAction("io.vela.app.START")
      .putExtra("host", cred.socks5_host)
      .putExtra("port", cred.socks5_port)
      .putExtra("user", cred.socks5_username)
      .putExtra("pass", cred.socks5_password)
    startForegroundService(svc)
  }

  private fun stopTunnel() { startService(Intent(this, VelaVpnService::class.java).setAction("io.vela.app.STOP")) }

  @Deprecated("compat") override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Only an accepted REQ_VPN dialog starts the service.
    if (requestCode == REQ_VPN && resultCode == RESULT_OK) pendingCred?.let { launchService(it) }
    // Cleared on every result, so a refused dialog never leaves a stale credential behind.
    pendingCred = null
  }

  companion object { const val REQ_VPN = 7 }
}

/*
 * Hosts the Compose UI and connects it to the VPN layer. App keeps the session state in memory,
 * restores token, email and route from prefs on first composition, and shows LoginCard until a
 * token exists, then DashboardScreen. Connecting asks Api.connect for a SOCKS5 credential and
 * hands it to requestVpnAndStart. That method first obtains VPN consent, holding the credential in
 * pendingCred while the dialog is up, then starts VelaVpnService with a START intent;
 * disconnecting sends STOP. The traffic figures come from Tun2socks.nativeStats, which the
 * dashboard polls once a second while connected.
 */
package io.vela.app

import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
  // Credential kept while the VPN permission dialog is showing.
  private var pendingCred: TunnelCredential? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContent {
      // Maps the private palette below onto a dark scheme, so Material buttons, fields and cards
      // pick up the same colours that the composables also use directly.
      MaterialTheme(colorScheme = darkColorScheme(
        primary = Accent, onPrimary = Color.Black, background = Bg,
        onBackground = Ink, surface = Card, onSurface = Ink, outline = Line
      )) {
        Surface(Modifier.fillMaxSize(), color = Bg) {
          // If nativeStats returns fewer than two or four entries, getOrNull yields null and the
          // counter reads 0 instead of throwing.
          App(
            startTunnel = { cred -> requestVpnAndStart(cred) },
            stopTunnel = { stopTunnel() },
            bytesUp = { Tun2socks.nativeStats().getOrNull(1) ?: 0L },
            bytesDown = { Tun2socks.nativeStats().getOrNull(3) ?: 0L }
          )
        }
      }
    }
  }

  private fun requestVpnAndStart(cred: TunnelCredential) {
    // prepare returns an Intent when the user still has to grant VPN consent, and null when
    // consent is already in place.
    val intent = VpnService.prepare(this)
    if (intent != null) {
      // The result callback only receives a request code, so the credential has to be parked in a
      // field until the dialog answers.
      pendingCred = cred
      // The answer arrives in onActivityResult under REQ_VPN.
      @Suppress("DEPRECATION") startActivityForResult(intent, REQ_VPN)
    } else {
      launchService(cred)
    }
  }

  private fun launchService(cred: TunnelCredential) {
    // The action string and the four extra keys must stay in step with what VelaVpnService reads
    // from the intent.
    val svc = Intent(this, VelaVpnService::class.java)
      .setAction("io.vela.app.START")
      .putExtra("host", cred.socks5_host)
      .putExtra("port", cred.socks5_port)
      .putExtra("user", cred.socks5_username)
      .putExtra("pass", cred.socks5_password)
    // A service started this way is expected by the platform to call startForeground promptly.
    startForegroundService(svc)
  }

  /**
   * STOP goes through startService rather than stopService, so it reaches the service as a
   * command, like START.
   */
  private fun stopTunnel() { startService(Intent(this, VelaVpnService::class.java).setAction("io.vela.app.STOP")) }

  @Deprecated("compat") override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // pendingCred is a plain field and is not saved, so if the activity was recreated while the
    // dialog was open it is null here and nothing starts.
    if (requestCode == REQ_VPN && resultCode == RESULT_OK) pendingCred?.let { launchService(it) }
    // A refused one recreates the activity: App starts again from the saved session, not connected.
    else if (requestCode == REQ_VPN) recreate()
    // Cleared after every result, whatever the request code, so a credential never outlives one
    // dialog.
    pendingCred = null
  }

  /**
   * Request code that ties the consent dialog's result back to onActivityResult.
   */
  companion object { const val REQ_VPN = 7 }
}


/**
 * Palette shared by the theme in onCreate and by the composables below; Bg also fills the Surface,
 * the Scaffold and the top bar.
 */
private val Accent = Color(0xFF00E5FF)
private val Ink    = Color(0xFFF3F4F6)
private val InkDim = Color(0xFF9AA1AB)
private val Bg     = Color(0xFF000000)
private val Card   = Color(0xFF06080B)
private val Line   = Color(0xFF1A1D22)

// ─── Screens ─────────────────────────────────────────────────────
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun App(
    startTunnel: (TunnelCredential) -> Unit,
    stopTunnel:  () -> Unit,
    bytesUp:     () -> Long,
    bytesDown:   () -> Long,
) {
    // Used for the prefs and for opening checkout URLs in a browser.
    val ctx = LocalContext.current
    // Coroutines launched here belong to the composition and are cancelled when App leaves it.
    val scope = rememberCoroutineScope()

    // This state uses remember, not rememberSaveable, so recreation wipes it. The LaunchedEffect
    // below rebuilds token, email and route from prefs, while connected always restarts as false.
    var token    by remember { mutableStateOf<String?>(null) }
    var email    by remember { mutableStateOf("") }
    var me       by remember { mutableStateOf<MeResponse?>(null) }
    // Holds "uk" until the saved route is loaded.
    var country  by remember { mutableStateOf("uk") }
    var service  by remember { mutableStateOf("") }
    var connected by remember { mutableStateOf(false) }
    var error    by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so it runs once each time App enters the composition.
    LaunchedEffect(Unit) {
        // route holds the saved (country, service) pair
        val (t, e, route) = loadPrefs(ctx)
        token = t
        email = e ?: ""
        country = route.first
        service = route.second
        // The profile is fetched only when a token was stored. If the fetch fails, runCatching
        // leaves me null, and the wallet then shows 0.00 GB.
        if (t != null) {
            runCatching { me = Api.me(t) }
        }
    }

    Scaffold(
        topBar = { TopAppBar(
            title = { Text("VELA", fontWeight = FontWeight.Bold, letterSpacing = 4.sp, color = Accent) },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Bg),
        ) },
        containerColor = Bg,
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding).background(Bg).padding(20.dp)) {
            when {
                // Whether token is null alone picks the screen, so logging out, which nulls it,
                // returns to LoginCard.
                token == null -> LoginCard(
                    onAuth = { em, pw -> scope.launch {
                        // On failure the message is shown and return@launch ends the coroutine
                        // before any state changes.
                        val r = Api.login(em, pw).onFailure {
                            error = it.message
                            return@launch
                        }
                        // Only the first component of the success value is used as the token.
                        val (tok, _) = r.getOrNull() ?: return@launch
                        token = tok
                        email = em
                        error = null
                        // The route is saved as "uk" whatever country holds, together with the
                        // service currently selected.
                        savePrefs(ctx, tok, em.trim().lowercase(), "uk", service)
                        // A failed profile fetch still leaves the user logged in, with me null.
                        runCatching { me = Api.me(tok) }
                    } },
                    error = error,
                )
                else -> DashboardScreen(
                    me = me, email = email,
                    country = country, onCountry = { country = it },
                    service = service, onService = { service = it },
                    connected = connected,
                    onConnect = {
                        scope.launch {
                            // The token is read at click time, so a logout before the coroutine
                            // runs makes this a no-op.
                            val tok = token ?: return@launch
                            // A blank service, the "Any streaming service" entry, is sent as null,
                            // meaning no hint.
                            val cred = Api.connect(tok, country = country, service = service.ifBlank { null })
                                .onFailure { error = it.message; return@launch }.getOrNull()
                                ?: return@launch
                            // startTunnel may only have opened the consent dialog, yet connected
                            // turns true at once. A refusal resets it through recreate().
                            startTunnel(cred)
                            connected = true
                        }
                    },
                    onDisconnect = { stopTunnel(); connected = false },
                    bytesUp = bytesUp, bytesDown = bytesDown,
                    onLogout = { token = null; me = null },
                    onTopup = {
                        scope.launch {
                            val tok = token ?: return@launch
                            // 10.0 matches the "TOP UP · €10" label. A failed request is dropped
                            // silently, with no error shown.
                            val r = Api.checkoutUrl(tok, 10.0).getOrNull() ?: return@launch
                            // The exception is swallowed, for example when no app can open the
                            // URL.
                            try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(r.url))) } catch (_: Exception) {}
                        }
                    },
                    onSubscribe = {
                        scope.launch {
                            val tok = token ?: return@launch
                            // The plan id is fixed, and a blank service falls back to "netflix".
                            val r = Api.subCheckout(tok, "netflix_uk_smart", service.ifBlank { "netflix" })
                                .getOrNull() ?: return@launch
                            try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(r.url))) } catch (_: Exception) {}
                        }
                    },
                    error = error,
                )
            }
        }
    }
}

@Composable
internal fun LoginCard(onAuth: (String, String) -> Unit, error: String?) {
    // rememberSaveable keeps typed input across recreation, unlike App's state.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    Column(
        Modifier
            .fillMaxWidth()
            .background(Card)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("UK streaming, anywhere.", color = InkDim, fontSize = 13.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        Text("Sign in", color = Ink, fontSize = 14.sp, letterSpacing = 3.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = email, onValueChange = { email = it }, label = { Text("Email") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), singleLine = true,
            modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = password, onValueChange = { password = it }, label = { Text("Password") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true,
            modifier = Modifier.fillMaxWidth())
        // The error comes from App and stays until a later successful login clears it.
        if (error != null) Text(error, color = Color(0xFFFF3860), fontSize = 12.sp)
        // Enabled only with a non-blank email and a password of at least 8 characters. A
        // 7-character password keeps it disabled. The email is trimmed and lowercased; the
        // password is sent exactly as typed.
        Button(
            onClick = { onAuth(email.trim().lowercase(), password) },
            enabled = email.isNotBlank() && password.length >= 8,
            colors = ButtonDefaults.buttonColors(containerColor = Accent, contentColor = Color.Black),
            modifier = Modifier.fillMaxWidth(),
        ) { Text("LOG IN") }
        Text("Registration is currently closed. Contact support if you need an account.",
            color = InkDim, fontSize = 11.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
    }
}

@Composable
internal fun DashboardScreen(
    me: MeResponse?, email: String,
    country: String, onCountry: (String) -> Unit,
    service: String, onService: (String) -> Unit,
    connected: Boolean,
    onConnect: () -> Unit, onDisconnect: () -> Unit,
    bytesUp: () -> Long, bytesDown: () -> Long,
    onLogout: () -> Unit,
    onTopup: () -> Unit, onSubscribe: () -> Unit,
    error: String?,
) {
    // These keep their last values after disconnect, but are only displayed while connected.
    var up by remember { mutableStateOf(0L) }
    var down by remember { mutableStateOf(0L) }
    // connected inside the loop is the value captured when this effect started. The loop therefore
    // ends only when a change of the key cancels the effect, and a new effect with the new value
    // replaces it.
    LaunchedEffect(connected) {
        while (connected) { up = bytesUp(); down = bytesDown(); delay(1000) }
    }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Shield, null, tint = if (connected) Color(0xFF3EE07F) else InkDim)
            Spacer(Modifier.width(8.dp))
            // The label says UK whatever country holds.
            Text(if (connected) "TUNNEL ACTIVE · UK" else "IDLE",
                color = Ink, fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 3.sp)
            Spacer(Modifier.weight(1f))
            Text(email, color = InkDim, fontSize = 12.sp)
        }

        ElevatedCard(shape = RoundedCornerShape(0.dp), modifier = Modifier.fillMaxWidth(),
             colors = CardDefaults.elevatedCardColors(containerColor = Card)) {
            Column(Modifier.padding(20.dp)) {
                Text("WALLET", color = InkDim, fontSize = 11.sp, letterSpacing = 3.sp)
                Spacer(Modifier.height(6.dp))
                // A null me shows 0.00 GB. Formatting follows the default locale, so the decimal
                // separator may be a comma.
                Text(String.format("%.2f GB", me?.balance_gb ?: 0.0),
                     color = Ink, fontSize = 36.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onTopup, modifier = Modifier.weight(1f)) { Text("TOP UP · €10") }
                    // The safe-call chain makes a null me, a null subscription, a null plan_id and
                    // an empty plan_id all count as no plan, and so show SUBSCRIBE.
                    if (me?.subscription?.plan_id.isNullOrEmpty()) {
                        Button(onSubscribe,
                            colors = ButtonDefaults.buttonColors(containerColor = Accent, contentColor = Color.Black),
                            modifier = Modifier.weight(1f)
                        ) { Text("SUBSCRIBE") }
                    }
                }
            }
        }

        ElevatedCard(shape = RoundedCornerShape(0.dp), modifier = Modifier.fillMaxWidth(),
             colors = CardDefaults.elevatedCardColors(containerColor = Card)) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("ROUTE", color = InkDim, fontSize = 11.sp, letterSpacing = 3.sp)
                CountryRow(country, onCountry)
                ServiceDropdown(service, onService)
            }
        }

        if (!connected) {
            Button(onClick = onConnect,
                colors = ButtonDefaults.buttonColors(containerColor = Accent, contentColor = Color.Black),
                modifier = Modifier.fillMaxWidth().height(56.dp)
            ) { Text("CONNECT", fontWeight = FontWeight.ExtraBold, letterSpacing = 3.sp) }
        } else {
            OutlinedButton(onClick = onDisconnect, modifier = Modifier.fillMaxWidth().height(56.dp)
            ) { Text("DISCONNECT", fontWeight = FontWeight.Bold, letterSpacing = 3.sp) }
            Spacer(Modifier.height(4.dp))
            // fmt uses 1024-based units.
            Text("↑ ${fmt(up)}     ↓ ${fmt(down)}", color = InkDim, fontSize = 13.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
            // €0.01 per decimal GB (1e9 bytes), unlike fmt's 1024 steps. For example,
            // 2,000,000,000 bytes in total gives 2.0 × 0.01 = €0.02.
            val estim = (up+down).toDouble() / 1e9 * 0.01
            Text(String.format("€%.4f this session", estim), color = InkDim, fontSize = 12.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
            ElevatedCard(shape = RoundedCornerShape(0.dp), modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                 colors = CardDefaults.elevatedCardColors(containerColor = Card)) {
                Text("Estimate based on transferred traffic.", color = InkDim, fontSize = 11.sp,
                    modifier = Modifier.padding(14.dp))
            }
        }

        if (error != null) Text(error, color = Color(0xFFFF3860), fontSize = 12.sp)
        Spacer(Modifier.weight(1f))
        OutlinedButton(onLogout, modifier = Modifier.fillMaxWidth()) { Text("LOG OUT") }
    }
}

@Composable
private fun CountryRow(country: String, onPick: (String) -> Unit) {
    // The only choice on offer; the chip is selected when country is "uk".
    FilterChip(selected = country=="uk", onClick = { onPick("uk") }, label = { Text("🇬🇧 United Kingdom") })
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ServiceDropdown(value: String, onChange: (String)->Unit) {
    // Each pair maps the key stored in service to its label. The "" key stands for no hint.
    val services = listOf("" to "Any streaming service",
        "netflix" to "Netflix UK", "prime" to "Prime Video UK", "bbc" to "BBC iPlayer",
        "itvx" to "ITVX", "c4" to "Channel 4", "sky" to "Sky / NOW",
        "disney" to "Disney+ UK", "paramount" to "Paramount+", "appletv" to "Apple TV+",
        "dazn" to "DAZN UK")
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
        OutlinedTextField(
            value = services.first { it.first == value }.second, onValueChange = { },
            readOnly = true, label = { Text("Optional service hint") },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
            modifier = Modifier.menuAnchor().fillMaxWidth()
        )
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Picking an entry reports its key, not its label, and closes the menu.
            services.forEach { (k, label) ->
                DropdownMenuItem(text = { Text(label) }, onClick = {
                    onChange(k); expanded = false
                })
            }
        }
    }
}

/**
 * Divides by 1024 until the value drops below 1024 or reaches TB. For example, 1,572,864 becomes
 * 1536, then 1.5, giving "1.50 MB". Values beyond that stay in TB, such as "2048.00 TB", and
 * negative input never enters the loop, giving bytes.
 */
internal fun fmt(n: Long): String {
    val units = arrayOf("B","KB","MB","GB","TB")
    var v = n.toDouble(); var i = 0
    while (v >= 1024.0 && i < units.lastIndex) { v /= 1024.0; i++ }
    return "%.2f %s".format(v, units[i])
}

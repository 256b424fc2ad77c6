/*
 * Drives MainActivity end to end under Robolectric against AccountServer. Each test signs in
 * through the Compose UI, waits for text the app renders from server replies, then checks what the
 * app sent, which activities it started and how VelaVpnService reacts. The server is created once
 * in the companion object, and its accounts and calls are shared by every test. That is why
 * assertions look at the last matching call and why a balance change is undone in finally. Helpers
 * cover the recurring steps: signing in, waiting for text, answering VPN consent and feeding bytes
 * through ShadowTunBuilder's device file.
 */
package io.vela.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    // Effects run on the test's main thread, as the app's run on the main dispatcher. With the default
    // unconfined one, a state set after Api.me may land on an IO thread mid-composition and be lost.
    @OptIn(ExperimentalTestApi::class)
    private val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()

    // Each test starts signed out: the saved session is cleared before MainActivity starts.
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // runBlocking makes the clear finish before the inner compose rule launches the activity.
        override fun before() { runBlocking { ctx.dataStore.edit { it.clear() } } }
    }).around(compose)

    companion object {
        // The companion initialises on first access, once per JVM, so every test class that
        // touches server shares one instance and one vela.api value.
        val server = AccountServer().also { System.setProperty("vela.api", it.url) }
    }

    /**
     * With substring = true, "5.37 GB" also matches a longer label that contains it;
     * fetchSemanticsNodes gives an empty list instead of failing when nothing matches.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * waitUntil throws ComposeTimeoutException after 5 seconds if the text never appears, which
     * fails the test.
     */
    private fun waitFor(text: String) = compose.waitUntil(5000) { shows(text) }
    /** What the app last sent to the stand-in under key in a call to path. */
    private fun sent(path: String, key: String) = server.calls.last { it.first == path }.second[key]!!.jsonPrimitive.content

    private fun signIn(email: String = "ada@vela.test", password: String = "lovelace42") {
        compose.onNodeWithText("Email").performTextInput(email)
        compose.onNodeWithText("Password").performTextInput(password)
        compose.onNodeWithText("LOG IN").performClick()
    }

    /** The app opened the last checkout's payment page with ACTION_VIEW. */
    private fun assertOpenedLastCheckout() {
        compose.waitUntil(5000) { shadowOf(compose.activity).peekNextStartedActivity() != null }
        val page = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        // Pages are numbered by their index in calls, so with 3 recorded calls the last checkout's
        // page is /pay/2; this holds only while no other recorded call follows the checkout.
        assertEquals("${server.url}/pay/${server.calls.size - 1}", page.dataString)
    }

    /** Taps CONNECT and answers the VPN consent; returns the START intent the activity sent, if any. */
    private fun connect(consent: Int): Intent? {
        val before = server.calls.size
        compose.onNodeWithText("CONNECT").performClick()
        compose.waitUntil(5000) { shadowOf(compose.activity).peekNextStartedActivityForResult() != null }
        // calls[before] is the first request recorded after the tap, so this checks that the tap's
        // first call was /connect.
        assertEquals("/connect", server.calls[before].first)
        val ask = shadowOf(compose.activity).nextStartedActivityForResult
        // Delivers the consent result as the system dialog would; tests pass RESULT_OK or
        // RESULT_CANCELED to take each path.
        shadowOf(compose.activity).receiveResult(ask.intent, consent, null)
        compose.waitForIdle()
        // Null when the activity started no service, which refusedConsentStartsNothing relies on.
        return shadowOf(compose.activity.application).nextStartedService
    }

    /** The host's part: runs VelaVpnService with the START intent, then waits for the dashboard's counters. */
    private fun runTunnel(start: Intent): ServiceController<VelaVpnService> {
        // Robolectric does not run a service started through startService, so the test creates it
        // here with the activity's START intent, using startId 1.
        val service = Robolectric.buildService(VelaVpnService::class.java, start).create().startCommand(0, 1)
        // These bytes are read as upstream traffic: 10,000,000 / 1024² ≈ 9.54, so the counter
        // shows "↑ 9.54 MB" once the tunnel has read them all.
        ShadowTunBuilder.device!!.appendBytes(ByteArray(10_000_000))
        waitFor("↑ 9.54 MB")
        return service
    }

    @Test fun startShowsSignInCardAndLogInNeedsEmailAndEightCharacters() {
        compose.onNodeWithText("VELA").assertExists()
        compose.onNodeWithText("Sign in").assertExists()
        compose.onNodeWithText("LOG IN").assertIsNotEnabled()
        compose.onNodeWithText("Email").performTextInput("ada@vela.test")
        // Seven characters, one short of the length that enables LOG IN.
        compose.onNodeWithText("Password").performTextInput("1234567")
        compose.mainClock.advanceTimeByFrame() // the frame that recomposes with the typed text
        compose.onNodeWithText("LOG IN").assertIsNotEnabled()
        compose.onNodeWithText("Password").performTextInput("8")
        compose.mainClock.advanceTimeByFrame()
        compose.onNodeWithText("LOG IN").assertIsEnabled()
    }

    @Test fun signInShowsEmailWalletAndSubscribe() {
        signIn()
        // 5.37 GB is the first account's 5368709120 bytes in decimal gigabytes (5368709120 / 1e9 ≈
        // 5.37), the balance_gb the server sends; the 1024-based fmt would give "5.00 GB".
        waitFor("5.37 GB")
        assertTrue(shows("ada@vela.test") && shows("SUBSCRIBE") && shows("IDLE"))
    }

    @Test fun accountWithPlanHasNoSubscribe() {
        signIn("alan@vela.test", "enigma1912")
        waitFor("2.00 GB")
        assertTrue(!shows("SUBSCRIBE"))
    }

    @Test fun wrongPasswordShowsServerMessage() {
        signIn(password = "not-the-password")
        waitFor("Wrong email or password")
        assertTrue(shows("LOG IN") && !shows("WALLET"))
    }

    @Test fun nextStartRestoresSessionAndReloadsProfile() {
        signIn()
        waitFor("5.37 GB")
        // The route is saved directly, so the recreated activity must restore it from prefs along
        // with the session.
        runBlocking { savePrefs(ctx, null, null, "uk", "bbc") }
        // The balance is raised so that the profile shown after recreate (6.00 GB) can be told
        // apart from the earlier one; finally restores it because later tests expect 5.37 GB.
        server.accounts[0].balance_bytes = 6_000_000_000
        try {
            // recreate destroys and rebuilds the activity, so the screen can only come from the
            // saved prefs and a fresh /me call.
            compose.activityRule.scenario.recreate()
            waitFor("6.00 GB")
            assertTrue(shows("ada@vela.test") && shows("BBC iPlayer"))
        } finally {
            server.accounts[0].balance_bytes = 5368709120
        }
    }

    @Test fun pickedServiceGoesWithConnect() {
        signIn()
        waitFor("5.37 GB")
        compose.onNodeWithText("Any streaming service").performClick()
        compose.onNodeWithText("BBC iPlayer").performClick()
        waitFor("BBC iPlayer")
        // Consent is refused because only the /connect request matters here.
        connect(Activity.RESULT_CANCELED)
        assertEquals("bbc", sent("/connect", "service"))
        assertEquals("uk", sent("/connect", "country"))
    }

    @Test fun topUpOpensPaymentPageAndLeavesBalance() {
        signIn()
        waitFor("5.37 GB")
        compose.onNodeWithText("TOP UP · €10").performClick()
        assertOpenedLastCheckout()
        assertEquals("10.0", sent("/checkout", "amount"))
        // AccountServer never pays a checkout, so the balance must be unchanged.
        assertTrue(shows("5.37 GB"))
    }

    @Test fun subscribeOpensPlanCheckout() {
        signIn()
        waitFor("5.37 GB")
        compose.onNodeWithText("SUBSCRIBE").performClick()
        assertOpenedLastCheckout()
        assertEquals("netflix_uk_smart", sent("/subscribe", "plan_id"))
        assertEquals("netflix", sent("/subscribe", "service"))
    }

    @Test fun logOutReturnsToSignIn() {
        signIn()
        waitFor("5.37 GB")
        compose.onNodeWithText("LOG OUT").performClick()
        waitFor("Sign in")
        assertTrue(!shows("WALLET"))
    }

    @Test fun connectStartsServiceAndTunnel() {
        signIn()
        waitFor("5.37 GB")
        val start = connect(Activity.RESULT_OK)!!
        assertEquals("io.vela.app.START", start.action)
        // 1080 is the socks5_port AccountServer always returns, so this checks that the
        // credential's port reaches the START extra.
        assertEquals(1080, start.getIntExtra("port", 0))
        assertTrue(listOf("host", "user", "pass").all { !start.getStringExtra(it).isNullOrBlank() })
        val service = runTunnel(start)
        assertTrue(shadowOf(service.get()).lastForegroundNotification != null)
        assertTrue(shows("↑ 9.54 MB     ↓ 0.00 B") && shows("€0.0001 this session"))
        assertTrue(shows("TUNNEL ACTIVE · UK") && shows("DISCONNECT"))
    }

    @Test fun disconnectStopsTunnelAndService() {
        signIn()
        waitFor("5.37 GB")
        val service = runTunnel(connect(Activity.RESULT_OK)!!)
        compose.onNodeWithText("DISCONNECT").performClick()
        val stop = shadowOf(compose.activity.application).nextStartedService
        assertEquals("io.vela.app.STOP", stop.action)
        // The test delivers STOP to the same service instance itself, with startId 2 following
        // START's 1.
        service.withIntent(stop).startCommand(0, 2)
        // These flags come from the stopSelf and stopForeground calls in stop.
        assertTrue(shadowOf(service.get()).isStoppedBySelf && shadowOf(service.get()).isForegroundStopped)
        waitFor("IDLE")
        assertTrue(shows("CONNECT") && !shows("DISCONNECT"))
    }

    @Test fun refusedConsentStartsNothing() {
        signIn()
        waitFor("5.37 GB")
        assertNull(connect(Activity.RESULT_CANCELED))
        waitFor("CONNECT")
        assertTrue(!shows("DISCONNECT"))
    }
}

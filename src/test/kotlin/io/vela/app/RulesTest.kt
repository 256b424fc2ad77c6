/*
 * Checks logic that needs no screen: Api's mapping of a refused call to the server's text, fmt's
 * 1024-based sizes and the quoting in buildConfig.
 */
package io.vela.app

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RulesTest {
    @Test fun apiTurnsARefusedCallIntoTheServersMessage() = runBlocking {
        // Reading the property starts AccountServer and sets vela.api, even when this class runs
        // alone.
        MainActivityTest.server
        assertEquals("Session expired, sign in again", runCatching { Api.me("no-such-token") }.exceptionOrNull()?.message)
        assertEquals("Session expired, sign in again", Api.connect("no-such-token", "uk", null).exceptionOrNull()?.message)
    }

    @Test fun fmtScalesBy1024AndStopsAtTB() {
        assertEquals("1023.00 B", fmt(1023))
        assertEquals("1.50 KB", fmt(1536))
        assertEquals("5.00 GB", fmt(5L shl 30))
        assertEquals("2048.00 TB", fmt(2048L shl 40))
    }

    @Test fun buildConfigKeepsQuotesAndColonsLiteral() {
        val yaml = Tun2socks.buildConfig("127.0.0.1", 1080, "user:1", "it's:secret").decodeToString()
        // In single-quoted YAML a quote is doubled, so it's becomes 'it''s', and the quotes keep a
        // colon from starting a mapping.
        assertTrue(yaml.contains("\n  username: 'user:1'\n  password: 'it''s:secret'\n"))
    }
}

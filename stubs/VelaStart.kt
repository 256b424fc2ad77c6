// The start command (README): MainActivity launched under Robolectric, the app's host here, against
// the account server stand-in, printing what the screen shows. Surefire's default pattern leaves it
// out of the tests; run it with -Dtest=VelaStart.
package io.vela.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class VelaStart {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    companion object {
        val server = AccountServer().also { System.setProperty("vela.api", it.url) }
    }

    @Test fun start() {
        compose.waitForIdle()
        println(compose.onRoot().printToString())
    }
}

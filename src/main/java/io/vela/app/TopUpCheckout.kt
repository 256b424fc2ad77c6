/*
 * Asks the account server for a top-up checkout and opens the page it returns with ACTION_VIEW.
 * The token and error are shared Compose state, read and written when the coroutine runs. Nothing
 * else in the app's state changes here.
 */
package io.vela.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Starts a checkout and opens the payment page.
internal class TopUpCheckout(
    private val ctx: Context,
    private val token: MutableState<String?>,
    private val err: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // The amount is fixed at 5.0. A null token throws NullPointerException, which is
            // caught below.
            val response = Api.checkoutUrl(token.value!!, 5.0).getOrThrow()
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(response.url))
            // If no app can handle the URI, ActivityNotFoundException is also caught.
            ctx.startActivity(intent)
        } catch (ex: Exception) {
            err.value = ex.message
        }
    }
}

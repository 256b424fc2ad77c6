/*
 * Requests a subscription checkout with the signed-in token and opens the returned payment URL in
 * whatever app handles ACTION_VIEW. Any failure only sets err, including a null token, a refused
 * call or no app to open the link.
 */
package io.vela.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Starts a checkout for the streaming plan and opens the payment page.
internal class SubscribeCheckout(
    private val ctx: Context,
    private val token: MutableState<String?>,
    private val err: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Unlike the other checkout, this one is for the "b2c_stream" plan, with no service hint.
            val response = Api.subCheckout(token.value!!, "b2c_stream", null).getOrThrow()
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(response.url))
            ctx.startActivity(intent)
        } catch (ex: Exception) {
            // If the exception has no message, err becomes null and no error is shown.
            err.value = ex.message
        }
    }
}

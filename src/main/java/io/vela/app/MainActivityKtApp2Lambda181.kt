package io.vela.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Starts a checkout for the streaming plan and opens the payment page.
private class MainActivityKtApp2Lambda181(
    private val ctx: Context,
    private val token: MutableState<String?>,
    private val err: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Unlike the other checkout, this one charges 4.99 and passes "b2c_stream" as the
            // third argument.
            val response = Api.checkout(token.value!!, CheckoutRequest("stripe", 4.99, "b2c_stream"))
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(response.redirect_url))
            ctx.startActivity(intent)
        } catch (ex: Exception) {
            // If the exception has no message, err becomes null and no error is shown.
            err.value = ex.message
        }
    }
}

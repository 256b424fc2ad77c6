/*
 * Signs in with the given email and password, writes the returned token and email into shared
 * Compose state, persists them with the current country and service through savePrefs, then
 * fetches the profile into me. The steps run in order, and a failure stops the rest. State written
 * before the failure stays in place.
 */
package io.vela.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Logs in, stores the session and loads the account.
internal class LoginAndLoad(
    private val e: String,
    private val p: String,
    private val ctx: Context,
    private val err: MutableState<String?>,
    private val token: MutableState<String?>,
    private val email: MutableState<String>,
    private val country: MutableState<String>,
    private val service: MutableState<String>,
    private val me: MutableState<MeResponse?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Clears any earlier error so a stale message does not stay visible after a retry.
        err.value = null
        try {
            val response = Api.login(e, p).getOrThrow()
            token.value = response.token
            email.value = e
            // Prefs are saved before Api.me runs, so a failed account fetch still leaves the
            // session stored.
            savePrefs(ctx, response.token, e, country.value, service.value)
            // Api.me throws rather than returning a Result, so a failed profile fetch lands in the
            // catch below.
            me.value = Api.me(response.token)
        } catch (ex: Exception) {
            // Falls back to "failed" so err is never null after an exception.
            err.value = ex.message ?: "failed"
        }
    }
}

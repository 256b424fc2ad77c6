/*
 * Reads the country and service states at the moment it runs, not when it is constructed, and
 * passes them to savePrefs with a null token and email.
 */
package io.vela.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Saves the selected country and service without touching the session.
internal class SaveRoute(
    private val ctx: Context,
    private val country: MutableState<String>,
    private val service: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // There is no try here, so an exception from savePrefs propagates to the launching scope.
        savePrefs(ctx, null, null, country.value, service.value)
    }
}

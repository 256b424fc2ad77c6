package io.vela.app

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

/** DataStore keys for persisted preferences. */
object Prefs {
    val TOKEN: Preferences.Key<String> = stringPreferencesKey("token")
    val EMAIL: Preferences.Key<String> = stringPreferencesKey("email")
    /**
     * Stored key strings differ from constant names; changing a string orphans values already
     * saved.
     */
    val CC: Preferences.Key<String> = stringPreferencesKey("country")
    val SVC: Preferences.Key<String> = stringPreferencesKey("service")
}

internal val Context.dataStore by preferencesDataStore("vela")

/** The saved (token, email, (country, service)); the route defaults to ("uk", ""). */
suspend fun loadPrefs(ctx: Context): Triple<String?, String?, Pair<String, String>> {
    val p = ctx.dataStore.data.first()
    return Triple(p[Prefs.TOKEN], p[Prefs.EMAIL], (p[Prefs.CC] ?: "uk") to (p[Prefs.SVC] ?: ""))
}

/** Saves the route; a null token or email leaves the stored one as it is. */
suspend fun savePrefs(ctx: Context, token: String?, email: String?, country: String, service: String) {
    ctx.dataStore.edit { p ->
        token?.let { p[Prefs.TOKEN] = it }
        email?.let { p[Prefs.EMAIL] = it }
        p[Prefs.CC] = country
        p[Prefs.SVC] = service
    }
}

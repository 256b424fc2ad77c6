package io.vela.app

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey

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

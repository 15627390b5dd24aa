/*
 * Stores the access token, the refresh token and the game password in the encrypted
 * "zefiro_tokens" preferences, one key each. salva writes both tokens in one edit, svuota wipes
 * every key and haSessione needs both tokens present. ZefiroClient's authenticator calls salva
 * after a successful renewal and svuota when renewal fails.
 */
package com.bravonor.app.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Conserva la coppia di token e la password di gioco in preferenze cifrate, con chiave
 * AES-256 custodita in AndroidKeyStore.
 */
class TokenStore(context: Context) {

    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "zefiro_tokens",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    var access: String?
        get() = prefs.getString("access", null)
        set(value) = prefs.edit { putString("access", value) }

    var refresh: String?
        get() = prefs.getString("refresh", null)
        set(value) = prefs.edit { putString("refresh", value) }

    /** La password di gioco salvata. */
    var passwordDiGioco: String?
        get() = prefs.getString("password_gioco", null)
        set(value) = prefs.edit { putString("password_gioco", value) }

    /**
     * Both tokens go into a single editor and are applied together in one write.
     */
    fun salva(access: String, refresh: String) = prefs.edit {
        putString("access", access); putString("refresh", refresh)
    }

    /**
     * clear() also removes passwordDiGioco, not only the tokens.
     */
    fun svuota() = prefs.edit { clear() }
    fun haSessione(): Boolean = access != null && refresh != null
}

package com.jallador.core

import android.content.Context

/**
 * The app's persistent key/value store (session, device credentials, server address, pending
 * sign-in and pairing state). Reads and writes are synchronous; setting null deletes the key.
 */
class Vault(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("vault", Context.MODE_PRIVATE)

    operator fun get(key: String): String? = preferences.getString(key, null)

    operator fun set(key: String, value: String?) {
        preferences.edit().apply { if (value == null) remove(key) else putString(key, value) }.commit()
    }
}

/*
 * Reads and writes string and long values in a single EncryptedSharedPreferences file. The file is
 * created on first use and cached for the life of the process. Every accessor goes through
 * encrypted(), so the first call pays for building the master key and opening the file.
 */
package ir.obnetec.app.util

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

object Prefs {
  private var encryptedCached: SharedPreferences? = null

  private fun encrypted(context: Context): SharedPreferences {
    encryptedCached?.let { return it }
    // The master key is an AES-256-GCM key held in the Android Keystore. Preference names use
    // deterministic AES-256-SIV so lookups by name still match, and values use AES-256-GCM.
    val masterKey =
      MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()

    val sp =
      EncryptedSharedPreferences.create(
        context,
        AppConfig.SECURE_PREFS_FILE,
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
      )
    encryptedCached = sp
    return sp
  }

  fun getString(
    context: Context,
    key: String,
    default: String? = null,
  ): String? = encrypted(context).getString(key, default)

  fun putString(
    context: Context,
    key: String,
    value: String?,
  ) {
    // A null value removes the key, so a later getString returns the caller's default.
    if (value == null) {
      encrypted(context).edit().remove(key).apply()
      return
    }
    // apply writes to disk in the background, but the in-memory value is visible to reads at once.
    encrypted(context).edit().putString(key, value).apply()
  }

  fun putLong(
    context: Context,
    key: String,
    value: Long,
  ) {
    encrypted(context).edit().putLong(key, value).apply()
  }

  fun getLong(
    context: Context,
    key: String,
    default: Long = 0L,
  ): Long = encrypted(context).getLong(key, default)

  fun remove(
    context: Context,
    key: String,
  ) {
    encrypted(context).edit().remove(key).apply()
  }

  fun clear(context: Context) {
    // This erases every stored key, including tokens and the installation id.
    encrypted(context).edit().clear().apply()
  }
}

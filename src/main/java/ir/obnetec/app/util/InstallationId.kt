package ir.obnetec.app.util

import android.content.Context
import java.security.SecureRandom
import java.util.UUID

object InstallationId {
  fun get(context: Context): String {
    val existing = Prefs.getString(context, AppConfig.KEY_INSTALLATION_ID)
    // Stored values shorter than 16 characters are replaced by a new id.
    if (!existing.isNullOrBlank() && existing.length >= 16) return existing

    val generated = generateId()
    Prefs.putString(context, AppConfig.KEY_INSTALLATION_ID, generated)
    return generated
  }

  private fun generateId(): String {
    val uuidHex = UUID.randomUUID().toString().replace("-", "")
    val randomHex = SecureRandom().nextLong().toString(16)
    // The length is at most 58: 8 for "android-", 32 for the UUID, 1 dash, and up to 17 for
    // randomHex, which has a leading '-' when the long is negative.
    return ("android-$uuidHex-$randomHex").take(120)
  }
}

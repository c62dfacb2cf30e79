/*
 * Holds compile-time constants shared across the app: the server base URL, API paths, custom
 * request header names, the WebView bridge name, a timing value, and the keys under which Prefs
 * stores tokens and device data.
 */
package ir.obnetec.app.util

object AppConfig {
  const val BASE_URL: String = "https://app.example"

  /** Name of the JavaScript bridge object exposed to the WebView. */
  const val ANDROID_BRIDGE_NAME: String = "DazzleNative"

  const val CONTRACT_VERSION: Int = 6

  const val NATIVE_CONTRACT_PATH: String = "/api/native/contract"

  const val START_PATH: String = "/fa/foryou"

  /**
   * This uses a {lang} placeholder rather than %s, so it needs string replacement, not
   * String.format. With DEFAULT_LANG it becomes /fa/login.
   */
  const val LOGIN_PATH_TEMPLATE: String = "/{lang}/login"

  const val RANGE_HEADER: String = "Range"

  /**
   * These are custom HTTP header names, which servers match case-insensitively.
   */
  const val DEVICE_NONCE_HEADER: String = "X-Dazzle-Device-Nonce"

  const val DEVICE_TIMESTAMP_HEADER: String = "X-Dazzle-Device-Timestamp"

  const val DEVICE_PROOF_HEADER: String = "X-Dazzle-Device-Proof"

  const val CONTENT_GRANT_HEADER: String = "X-Dazzle-Content-Grant"

  const val HANDOFF_HEADER: String = "X-Dazzle-Native-Auth-Handoff"

  const val DEVICE_REGISTRATION_CHALLENGE_PATH = "/api/devices/registration/challenge"

  /**
   * The %s templates are for String.format. For example,
   * DEVICE_GRANT_CHALLENGE_PATH_TEMPLATE.format("abc") gives /api/devices/abc/challenge. The grant
   * verify template takes two arguments, filled in path order.
   */
  const val DEVICE_REGISTRATION_VERIFY_PATH_TEMPLATE = "/api/devices/registration/%s/verify"

  const val DEVICE_GRANT_CHALLENGE_PATH_TEMPLATE = "/api/devices/%s/challenge"

  const val DEVICE_GRANT_VERIFY_PATH_TEMPLATE = "/api/devices/%s/challenge/%s/verify"

  const val NATIVE_HANDOFF_CREATE_PATH = "/api/native/auth/handoffs"

  const val NATIVE_HANDOFF_EXCHANGE_PATH_TEMPLATE = "/api/native/auth/handoffs/%s/exchange"

  /**
   * The value is in milliseconds, and the L suffix makes it a Long.
   */
  const val DEEP_LINK_NAVIGATION_DELAY_MS = 300L

  /**
   * Default language code
   */
  const val DEFAULT_LANG: String = "fa"

  const val DEVICES_PATH: String = "/api/devices"

  /**
   * These are key names in the encrypted Prefs file. Renaming one leaves values saved under the
   * old name unreachable.
   */
  const val KEY_ACCESS_TOKEN: String = "access_token"
  const val KEY_REFRESH_TOKEN: String = "refresh_token"
  const val KEY_INSTALLATION_ID: String = "installation_id"
  const val KEY_DEVICE_ID: String = "device_id"
  const val KEY_PUBLIC_KEY: String = "public_key_b64"
  const val KEY_FCM_TOKEN: String = "fcm_token"

  /** SharedPreferences file name for encrypted storage */
  const val SECURE_PREFS_FILE: String = "dazzle_secure_prefs"

  /** Request code for file chooser activity result */
  const val REQUEST_FILE_CHOOSER: Int = 1001

  /** User-Agent app token */
  const val USER_AGENT_APP_TOKEN: String = "DazzleApp/Android"
}

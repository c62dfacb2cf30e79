/*
 * Generates random nonces and lowercase hex SHA-256 digests.
 */
package ir.obnetec.app.util

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

object CryptoUtil {
    private val random = SecureRandom()

    fun nonce16Bytes(): String {
        val bytes = ByteArray(16)
        random.nextBytes(bytes)
        // 16 random bytes encode to 22 URL-safe Base64 characters with no '=' padding.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    fun sha256HexLower(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Formatting a Byte with %02x treats it as unsigned, so -1 becomes "ff". The whole digest
        // is 64 lowercase hex characters.
        return digest.joinToString("") { "%02x".format(it) }
    }

    fun sha256HexLower(s: String): String = sha256HexLower(s.toByteArray(Charsets.UTF_8))
}

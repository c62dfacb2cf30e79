package ir.obnetec.app.device

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import ir.obnetec.app.util.AppConfig
import ir.obnetec.app.util.Prefs

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * Manages the per-install Android Keystore key pair used to sign payloads.
 * Uses ECDSA P-256 (secp256r1).
 */
object DeviceKeyManager {
    private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
    private const val KEY_ALIAS = "dazzle_device_key_p256"

    private var cachedKey: KeyPair? = null

    /** ensures the keypair exists, generating it on first call. Safe to call every launch. */
    fun ensureKey(context: Context): KeyPair {
        // The cache lives per process, so the keystore is queried at most once per launch when a
        // usable key exists.
        cachedKey?.let { return it }

        // AndroidKeyStore must be loaded with null before use.
        val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }
        val existingPrivate = keyStore.getKey(KEY_ALIAS, null)
        if (existingPrivate != null) {
            val existingPublic = keyStore.getCertificate(KEY_ALIAS).publicKey
            cachedKey = KeyPair(existingPublic, existingPrivate as? PrivateKey)
            // If the stored key is not a PrivateKey, this falls through and a new pair is
            // generated under the same alias.
            if (cachedKey!!.private != null) return cachedKey!!
        }

        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE_PROVIDER)
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
            .setIsStrongBoxBacked(false)
            .setUnlockedDeviceRequired(false)
            .build()
        // The fallback keeps the curve and digest but drops the padding, StrongBox and unlock
        // settings.
        try {
            generator.initialize(spec)
        } catch (t: Throwable) {
            // Fall back to a minimal spec if the full one is rejected.
            val fallbackSpec = KeyGenParameterSpec.Builder(
                KEY_ALIAS, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
            )
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build()
            generator.initialize(fallbackSpec)
        }
        val keyPair = generator.generateKeyPair()
        cachedKey = keyPair
        val publicKeyDer = keyPair.public.encoded
        val publicKeyB64 = base64UrlNoPadding(publicKeyDer)
        Prefs.putString(context, AppConfig.KEY_PUBLIC_KEY, publicKeyB64)
        return keyPair
    }

    /** X.509 SubjectPublicKeyInfo DER of the public key, base64url without padding. */
    fun getPublicKeyBase64Url(context: Context): String {
        ensureKey(context)
        // Prefs holds the value ensureKey writes when it generates the pair.
        return Prefs.getString(context, AppConfig.KEY_PUBLIC_KEY)!!
    }

    /**
     * Signs the payload with SHA256withECDSA and returns the DER-encoded signature
     * as base64url without padding.
     */
    fun sign(context: Context, payload: ByteArray): String {
        val keyPair = ensureKey(context)
        val signer = Signature.getInstance("SHA256withECDSA")
        signer.initSign(keyPair.private)
        signer.update(payload)
        // ECDSA DER signatures vary in length from one call to the next.
        return base64UrlNoPadding(signer.sign())
    }

    /**
     * URL_SAFE uses '-' and '_', NO_WRAP omits newlines, and NO_PADDING drops '='; for example, 32
     * bytes encode to 43 chars.
     */
    fun base64UrlNoPadding(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
}

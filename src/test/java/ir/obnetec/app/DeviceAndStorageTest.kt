package ir.obnetec.app

import ir.obnetec.app.Launch.app
import ir.obnetec.app.Launch.field
import ir.obnetec.app.device.DeviceKeyManager
import ir.obnetec.app.util.AppConfig
import ir.obnetec.app.util.CryptoUtil
import ir.obnetec.app.util.InstallationId
import ir.obnetec.app.util.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.KeyFactory
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class DeviceAndStorageTest {
    @Before fun install() = Launch.freshInstall()

    @Test
    fun deviceKeyIsOneP256PairWhosePublicKeyVerifiesItsSignatures() {
        val encoded = DeviceKeyManager.getPublicKeyBase64Url(app)
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getUrlDecoder().decode(encoded)))
        assertEquals(256, (key as ECPublicKey).params.order.bitLength())
        val signature = DeviceKeyManager.sign(app, "payload".toByteArray())
        val verifier = Signature.getInstance("SHA256withECDSA").apply { initVerify(key); update("payload".toByteArray()) }
        assertTrue(verifier.verify(Base64.getUrlDecoder().decode(signature)))
        assertEquals(encoded, DeviceKeyManager.getPublicKeyBase64Url(app))
    }

    @Test
    fun prefsKeepValuesEncryptedAndReadThemBack() {
        Prefs.putString(app, "k", "secret-value")
        Prefs.putLong(app, "n", 42L)
        field(Prefs, "encryptedCached").set(Prefs, null) // read back from the file, as after a restart
        assertEquals("secret-value", Prefs.getString(app, "k"))
        assertEquals(42L, Prefs.getLong(app, "n"))
        val raw = app.getSharedPreferences(AppConfig.SECURE_PREFS_FILE, 0).all
        assertFalse(raw.keys.contains("k") || raw.values.any { it.toString().contains("secret-value") })
        Prefs.remove(app, "k")
        assertNull(Prefs.getString(app, "k"))
        Prefs.clear(app)
        assertEquals(0L, Prefs.getLong(app, "n"))
    }

    @Test
    fun installationIdIsStableAndReplacesShortValues() {
        val id = InstallationId.get(app)
        assertEquals(id, InstallationId.get(app))
        Prefs.putString(app, AppConfig.KEY_INSTALLATION_ID, "short")
        val replaced = InstallationId.get(app)
        assertNotEquals("short", replaced)
        assertTrue(replaced.length >= 16)
    }

    @Test
    fun cryptoUtilNoncesAndDigests() {
        assertTrue(CryptoUtil.nonce16Bytes().matches(Regex("[A-Za-z0-9_-]{22}")))
        assertNotEquals(CryptoUtil.nonce16Bytes(), CryptoUtil.nonce16Bytes())
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", CryptoUtil.sha256HexLower("abc"))
    }
}

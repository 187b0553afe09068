/*
 * Wraps and unwraps AES keys with an RSA key pair held in the Android keystore under one fixed
 * alias. generateAesKey creates a 256-bit key, and encryptAesKey encrypts that key's encoded bytes
 * with the public key. decryptAesKey turns such ciphertext back into an AES SecretKeySpec with the
 * private key. Both directions go through getOrCreateKeyPair, so the first call of either creates
 * the pair and later calls reuse it.
 */
package com.vmware.xsw.settings.providers.encrypted

import android.content.Context
import android.security.KeyPairGeneratorSpec
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Calendar
import java.util.Date
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import javax.security.auth.x500.X500Principal

internal object KeyWrapper {
  private const val keyAlias = "com.vmware.xsw.settings.providers.EncryptedPreferencesProvider"

  /**
   * If the entry is missing or is not a private-key entry, a new pair is generated under the same
   * alias. Ciphertext wrapped under an earlier pair then cannot be decrypted with it.
   */
  private fun getOrCreateKeyPair(appContext: Context): KeyPair {
    val keyStore = KeyStore.getInstance("AndroidKeyStore")
    keyStore.load(null)

    // getOrCreateKeyPair should always either retrieve an existing
    // value or create a new one
    val privateKeyEntry = keyStore.getEntry(keyAlias, null) as? KeyStore.PrivateKeyEntry

    if (privateKeyEntry != null) {
      return KeyPair(privateKeyEntry.certificate.publicKey, privateKeyEntry.privateKey)
    }

    val params = KeyPairGeneratorSpec.Builder(appContext)
        .setAlias(keyAlias)
        .setSubject(X500Principal("CN=$keyAlias"))
        // Generate a new serial number each time.
        .setSerialNumber(BigInteger(32, SecureRandom()))
        // Valid starting now.  Ends in 99 years.
        .setStartDate(Date())
        .setEndDate(Calendar.getInstance().apply { add(Calendar.YEAR, 99) }.time)
        .build()

    return KeyPairGenerator.getInstance("RSA", "AndroidKeyStore").apply { initialize(params) }
        .generateKeyPair()
  }

  fun generateAesKey(): SecretKey {
    return KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
  }

  fun decryptAesKey(appContext: Context, cipherText: ByteArray): SecretKey {
    val cipher = Cipher.getInstance(RsaConstants.rsaTransformation, "AndroidOpenSSL")
    cipher.init(Cipher.DECRYPT_MODE, getOrCreateKeyPair(appContext).private)
    val decryptedSecret = cipher.doFinal(cipherText)
    // The decrypted bytes become the key directly, so their length sets the AES key size.
    return SecretKeySpec(decryptedSecret, "AES")
  }

  fun encryptAesKey(appContext: Context, key: SecretKey): ByteArray {
    val cipher = Cipher.getInstance(RsaConstants.rsaTransformation, "AndroidOpenSSL")
    cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKeyPair(appContext).public)
    return cipher.doFinal(key.encoded)
  }
}

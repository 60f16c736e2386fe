/*
 * Keeps named text secrets in SharedPreferences under the "secret_" prefix, each sealed with
 * AES-GCM under one 256-bit Keystore key. write encrypts with a fresh cipher and stores the IV and
 * the ciphertext together. read splits them at twelve bytes and decrypts, while has and remove
 * touch only the stored entry. Every encryption and decryption gets its key through key(), which
 * creates the key on first use.
 */
package com.zenlefen.quire.android

import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Secrets kept in the given preferences, each encrypted with AES-GCM under a key that stays in
 * Android Keystore. The stored text is the Base64 of the IV followed by the ciphertext.
 */
class SecretStore(private val preferences: SharedPreferences) {

    fun read(name: String): String? {
        val stored = preferences.getString(Prefix + name, null) ?: return null
        val bytes = Base64.getDecoder().decode(stored)
        val cipher = Cipher.getInstance(CipherMode)
        // The first twelve bytes are the IV, and 128 is the GCM tag length in bits. A changed
        // entry or a different key makes doFinal throw instead of returning text.
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, bytes, 0, IvBytes))
        // The ciphertext and tag begin after the IV, so their length is the total minus twelve.
        return String(cipher.doFinal(bytes, IvBytes, bytes.size - IvBytes))
    }

    fun write(name: String, value: String) {
        val cipher = Cipher.getInstance(CipherMode)
        // Keystore keys choose their own random IV.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        // cipher.iv is read after init, once the Keystore has chosen it, and goes first to match
        // how read splits the bytes.
        val stored = Base64.getEncoder().encodeToString(cipher.iv + cipher.doFinal(value.toByteArray()))
        preferences.edit().putString(Prefix + name, stored).apply()
    }

    fun has(name: String): Boolean = preferences.contains(Prefix + name)

    fun remove(name: String) {
        preferences.edit().remove(Prefix + name).apply()
    }

    private fun key(): SecretKey {
        val store = KeyStore.getInstance(Provider).apply { load(null) }
        (store.getKey(Alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, Provider)
        generator.init(
            KeyGenParameterSpec.Builder(Alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return generator.generateKey()
    }

    private companion object {
        const val Provider = "AndroidKeyStore"
        const val Alias = "quire-secrets"
        const val Prefix = "secret_"
        const val CipherMode = "AES/GCM/NoPadding"
        const val IvBytes = 12
    }
}

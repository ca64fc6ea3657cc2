package com.adsdk.core

import android.annotation.SuppressLint
import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets

/**
 * AES-CBC decryptor for Base64-encoded payloads.
 */

internal object AesDecryptor {
    /**
     * Decrypts a Base64-encoded AES-CBC payload.
     *
     * @param data The encrypted Base64 string.
     * @return The decrypted UTF-8 string.
     */
    @SuppressLint("GetInstance")
    fun decrypt(data: String): String {
        // Malformed Base64 throws here, before any cipher work.
        val raw = Base64.decode(data, Base64.DEFAULT)
        val key = SecretKeySpec(getKey(), "AES")
        // A wrong key or corrupt data makes doFinal throw on bad padding.
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(getIv()))
        // Bytes that are not valid UTF-8 are replaced, not rejected.
        return String(cipher.doFinal(raw), Charsets.UTF_8)
    }

    /**
     * Loads the obfuscated decryption key.
     *
     * @return The decoded key bytes.
     */
    private fun getKey(): ByteArray {
        return Base64.decode("OWIzeGgxazdqOGY1dzJ6Ng==", Base64.DEFAULT)
    }

    /**
     * Loads the obfuscated initialization vector.
     *
     * @return The decoded IV bytes.
     */
    private fun getIv(): ByteArray {
        return Base64.decode("Mm03ZDR6OG4xeDZmOXEzZA==", Base64.DEFAULT)
    }
}

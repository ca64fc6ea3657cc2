/*
 * Turns a Base64 string into plaintext by AES-CBC decrypting it with a key and IV embedded as
 * Base64 constants.
 */
package com.adsdk.core

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object ConfigParser {
    fun decrypt(data: String): String {
        val dataBytes = Base64.decode(data, Base64.DEFAULT)

        val k2 = Base64.decode("OWIzeGgxazdqOGY1dzJ6Ng==", Base64.DEFAULT)
        val key = SecretKeySpec(k2, "AES")

        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")

        val i = Base64.decode("Mm03ZDR6OG4xeDZmOXEzZA==", Base64.DEFAULT)
        val iv = IvParameterSpec(i)


        cipher.init(Cipher.DECRYPT_MODE, key, iv)
        val decryptedData = cipher.doFinal(dataBytes)
        // Bytes are read with the platform default charset; bad Base64 or padding throws to the
        // caller.
        return String(decryptedData)
    }
}

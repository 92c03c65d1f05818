/*
 * Builds an AES/CBC/PKCS5Padding cipher for a caller-given mode and IV. Its key is 16 characters
 * derived from deviceIdOrUnknown, worked out again each time keyBytes is read.
 */
package com.dorderio.core.util

import com.dorderio.core.base.deviceIdOrUnknown
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.Cipher
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object AesCipher {
  val keyBytes get() =
    deviceIdOrUnknown
      .encodeUtf8Base64()
      .let { it.substring(0, it.length - 3) }
      .let {
        // Fixes the length at 16. For example, 20 encoded characters trim to 17 and then keep
        // their last 16; 12 trim to 9 and get seven leading 'X's.
        when {
          it.length > 16 -> it.takeLast(16)
          else -> it.padStart(16, 'X')
        }
      }
      .toByteArray()

  @Throws(
    InvalidAlgorithmParameterException::class,
    InvalidKeyException::class,
    NoSuchAlgorithmException::class,
    NoSuchPaddingException::class
  )
  fun createCipher(mode: Int, iv: ByteArray) = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
    init(mode, SecretKeySpec(keyBytes, "AES"), IvParameterSpec(iv))
  }
}

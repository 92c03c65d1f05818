/*
 * Encrypts and decrypts strings with ciphers from AesCipher.createCipher, placing a fresh random
 * 16-byte IV ahead of the ciphertext and wrapping the result in Base64 without line breaks. Each
 * step runs in a tryNull block, and a null result from that block selects the fallback. When the
 * cipher step fails, the payload is written or read as Base64 text behind the IV. decryptOrNull
 * follows the same path as decrypt but reports failure as null instead of returning its input.
 */
package com.dorderio.core.util

import android.util.Base64
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

// The decoded content starts with a 16 byte IV, followed by the payload
fun String.decrypt(): String {
    if (isEmpty())
        return this
    // This starts as the input's own bytes, so when no decoding step succeeds, the input text
    // comes back unchanged.
    var decrypted = toByteArray()
    tryNull {
        val containsIv = decodeBase64()
        // Input that fails Base64 decoding, or decodes to fewer than 16 bytes, stops here, so
        // "abc" decrypts to "abc".
        val iv = containsIv.copyOfRange(0, 16)
        val content = containsIv.copyOfRange(16, containsIv.size)
        // Payloads that could not be encrypted are stored as plain Base64
        tryNull {
            decrypted = AesCipher.createCipher(Cipher.DECRYPT_MODE, iv).doFinal(content)
        } ?: tryNull {
            decrypted = String(content).decodeBase64()
        }
    }
    return String(decrypted)
}

fun String.decodeBase64(): ByteArray = Base64.decode(this, Base64.NO_WRAP)

@Throws(
    InvalidAlgorithmParameterException::class,
    InvalidKeyException::class,
    NoSuchAlgorithmException::class,
    BadPaddingException::class,
    IllegalBlockSizeException::class,
    NoSuchPaddingException::class
)
/**
 * Empty input gives null, as does a failed Base64 decode or IV split, or a failure of both the
 * cipher and the plain-Base64 route.
 */
fun String.decryptOrNull(): String? {
    if (isEmpty())
        return null
    var decrypted = toByteArray()
    tryNull {
        val containsIv = decodeBase64()
        val iv = containsIv.copyOfRange(0, 16)
        val content = containsIv.copyOfRange(16, containsIv.size)
        tryNull {
            decrypted = AesCipher.createCipher(Cipher.DECRYPT_MODE, iv).doFinal(content)
        } ?: tryNull {
            decrypted = String(content).decodeBase64()
        } ?: return null
    } ?: return null
    return String(decrypted)
}

fun String.encrypt(): String {
    if (isEmpty())
        return this
    var encrypted = toByteArray()
    tryNull {
        val content = toByteArray()
        // A new random IV on each call makes the same text encrypt to different output each time.
        val containsIv = ByteArray(16).apply {
            SecureRandom().nextBytes(this)
        }
        tryNull {
            encrypted = containsIv + AesCipher.createCipher(Cipher.ENCRYPT_MODE, containsIv).doFinal(content)
        } ?: tryNull {
            // The fallback still prefixes the IV, so decrypt can make its 16-byte split and then
            // read the rest as Base64 text.
            encrypted = containsIv + encodeUtf8Base64().toByteArray()
        }
    }
    // If the whole block failed, encrypted still holds the raw input bytes, so the result is plain
    // Base64 of the input.
    return tryNull { encrypted.encodeBase64() } ?: this
}

fun String.encodeUtf8Base64(): String = toByteArray().encodeBase64()

fun ByteArray.encodeBase64(): String = Base64.encodeToString(this, Base64.NO_WRAP)

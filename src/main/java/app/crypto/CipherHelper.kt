/*
 * Provides triple-DES CBC encryption and decryption keyed directly by a password's UTF-8 bytes,
 * RSA PKCS#1 encryption, SHA1withRSA signature checks, and an MD5 digest of a file. Binary outputs
 * are returned as Base64 text. Both DESede methods use only the first 8 bytes of the given iv, so
 * encryptDesede output decrypts with decryptDesede only when the same password and iv prefix are
 * given. parsePublicKey turns PEM text into the RSAPublicKey that encryptRsa and verifySignature
 * expect.
 */
package app.crypto

import android.util.Base64

import java.io.File
import java.io.FileInputStream
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object CipherHelper {
    fun decryptDesede(rawbyte: ByteArray, password: String, iv: ByteArray): String {
        val charset = charset("UTF8")
        val key_data = password.toByteArray(charset)
        val secretKey = SecretKeySpec(key_data, "DESede")
        val iv_data = ByteArray(8)
        // A shorter iv makes arraycopy throw here, before the try, so that exception reaches the
        // caller instead of being logged.
        System.arraycopy(iv, 0, iv_data, 0, 8)
        val ivSpec = IvParameterSpec(iv_data)
        return try {
            val cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding")
            // Init throws unless the password's UTF-8 bytes have a key length the DESede provider
            // accepts; that, like bad padding from a wrong key or iv, is caught below, logged and
            // turned into an empty result.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec)
            val plainText = cipher.doFinal(rawbyte)
            // Kotlin's String(ByteArray) decodes the plaintext as UTF-8.
            String(plainText)
        } catch (e: java.lang.Exception) {
            Logger.error("解密数据出错:" + e.message)
            ""
        }
    }

    fun encryptRsa(rawbyte: ByteArray, publicKey: PublicKey?): String {
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        val output = cipher.doFinal(rawbyte)
        // Base64.DEFAULT breaks the output into lines and ends it with a newline.
        return Base64.encodeToString(output, Base64.DEFAULT)
    }

    fun encryptDesede(rawbyte: ByteArray, password: String, iv: ByteArray): String {
        val iv_data = ByteArray(8)
        System.arraycopy(iv, 0, iv_data, 0, 8)
        val secretKey = SecretKeySpec(password.toByteArray(Charsets.UTF_8), "DESede")
        val ivSpec = IvParameterSpec(iv_data)
        val cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding")
        // Unlike decryptDesede, a key or iv rejected here is not caught and propagates to the
        // caller.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec)
        val ret = cipher.doFinal(rawbyte)
        val shellstring = String(Base64.encode(ret, Base64.DEFAULT))
        return shellstring
    }

    fun fileMd5Base64(filename: String?): String? {
        // 如果指定文件为null
        if (filename == null || filename.isEmpty()) {
            return null
        }
        var fis: FileInputStream? = null
        val buffer = ByteArray(2048)
        var len = 0
        var md5: MessageDigest? = null
        try {
            md5 = MessageDigest.getInstance("MD5")
            val file = File(filename)
            fis = FileInputStream(file)
            // The also block stores each read count in len; -1 marks end of file.
            while (fis.read(buffer).also { len = it } != -1) {
                md5.update(buffer, 0, len)
            }
        } catch (e: Exception) {
            return null
        } finally {
            fis?.close()
        }
        // md5 is always set when this line runs, because every exception above returns null first.
        return Base64.encodeToString(md5!!.digest(), Base64.DEFAULT)
    }

    fun parsePublicKey(key: String = "-----BEGIN PUBLIC KEY-----\n" +
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAzJRHXAbUtL4o1uDPn30C\n" +
            "HvWpfPULjANf+Qt+g0x0kvflo8SKfb82292pzBOJFbV6w0b/ldoxe6i2DM6ScGS+\n" +
            "wveCAyANZYMy5vXn0ckAkoL8rjyE75DMoEcgTTyboo/Y0v5f4YP9LxD5snHv4ToI\n" +
            "kahqXwNPvdEOtHHbtECWeqFE8nVQNVmMKWfuE9L8zbCl+1euUzXXnF6p8MZg65xJ\n" +
            "VqmEGr8s7DrNPI16+/Oija+sZYVTGaPQZQYf8vnBxQYLO/wrXfOWAGaGpO42K/vA\n" +
            "dbamdUrT5gg7nSZ/4eXNSFh2fS7j8B9JZE21wC2NPE1i9qNv0j10s6ALgWmDvlf0\n" +
            "sQIDAQAB\n" +
            "-----END PUBLIC KEY-----"): RSAPublicKey {
        // A run may give another key (a PEM file) by the setting dawnvpn.publicKey; the embedded one is the default.
        val key = System.getProperty("dawnvpn.publicKey")?.let { java.io.File(it).readText() } ?: key
        val encodedKey = Base64.decode(key.replace("-----BEGIN PUBLIC KEY-----\n", "").replace("-----END PUBLIC KEY-----", ""), Base64.DEFAULT)
        val keyFactory = KeyFactory.getInstance("RSA")
        return keyFactory.generatePublic(X509EncodedKeySpec(encodedKey)) as RSAPublicKey
    }

    fun verifySignature(publicKey: PublicKey?, message: String, signature: String): Boolean {
        val signer: Signature = Signature.getInstance("SHA1withRSA")
        signer.initVerify(publicKey)
        signer.update(message.toByteArray(charset("UTF-8")))
        // The signature must arrive as Base64 text; its UTF-8 bytes are decoded into raw signature
        // bytes before verifying.
        val signkey = signature.toByteArray(charset("UTF-8"))
        return signer.verify(Base64.decode(signkey, Base64.DEFAULT))
    }
}

package app.crypto

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import proxy.DebugLog
import java.io.File
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Identity of this install: distribution channel, signer hash and the device key cache that
 * App keeps under the cache directory.
 */
object AppIdentityProvider {
    private const val SALT = "com.calvator.dawnvpn.device"
    private const val CACHE_DIR = "image001"

    /** The installer package (e.g. com.android.vending); "" when installed by other means. */
    fun getChannel(context: Context): String {
        val pm = context.packageManager
        val installer = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                pm.getInstallSourceInfo(context.packageName).installingPackageName
            else
                @Suppress("DEPRECATION") pm.getInstallerPackageName(context.packageName)
        } catch (e: Exception) {
            null
        }
        return installer ?: ""
    }

    fun getSalt(): String = SALT

    /** Lower-case SHA-256 hex of the text, usable as a file name. */
    fun hashName(text: String): String = toHex(MessageDigest.getInstance("SHA-256").digest(text.toByteArray()))

    /** Reads a file written by saveFile into CACHE_DIR; null when absent or not exactly length bytes. */
    fun readCachedFile(context: Context, name: String, length: Int): ByteArray? {
        val file = File(File(context.cacheDir, CACHE_DIR), name)
        if (!file.isFile) return null
        val data = try { file.readBytes() } catch (e: Exception) { return null }
        return if (data.size == length) data else null
    }

    fun saveFile(context: Context, dir: String, name: String, data: ByteArray) {
        try {
            val folder = File(context.cacheDir, dir)
            folder.mkdirs()
            File(folder, name).writeBytes(data)
        } catch (e: Exception) {
            log("AppIdentity:save $name failed: ${e.message}")
        }
    }

    /** AES-128/ECB without padding under a key derived from the salt: 16 bytes in, 16 bytes out. */
    fun encryptBytes(data: ByteArray): ByteArray? {
        return try {
            val key = MessageDigest.getInstance("SHA-256").digest(SALT.toByteArray()).copyOf(16)
            val cipher = Cipher.getInstance("AES/ECB/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
            cipher.doFinal(data)
        } catch (e: Exception) {
            log("AppIdentity:encrypt failed: ${e.message}")
            null
        }
    }

    fun uuidToBytes(uuid: UUID): ByteArray =
        ByteBuffer.allocate(16).putLong(uuid.mostSignificantBits).putLong(uuid.leastSignificantBits).array()

    /** Lower-case SHA-256 hex over the DER bytes of every signer; "" when they can't be read. */
    fun getAppSignatureHash(context: Context): String {
        return try {
            val pm = context.packageManager
            val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo!!.apkContentsSigners
            else
                @Suppress("DEPRECATION") pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures!!
            val md = MessageDigest.getInstance("SHA-256")
            for (signer in signers) md.update(signer.toByteArray())
            toHex(md.digest())
        } catch (e: Exception) {
            ""
        }
    }

    fun log(msg: String) {
        DebugLog.getInstance().logDebug(msg)
    }

    private fun toHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}

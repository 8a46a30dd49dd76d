/*
 * Keeps one JSON object encrypted at rest in no-backup storage, sealed with an AES-256-GCM key
 * held in the Android Keystore. Each instance derives one name from the namespace and a SHA-256
 * hex fingerprint of the origin, and that name is the key alias, the file stem and the GCM
 * associated data. write creates the key on first use and atomically replaces the file, read
 * reverses it, and clear removes both file and key. All three run under one lock shared by every
 * instance.
 */
package site.symelin.offerpilot

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.MessageDigest
import java.security.ProviderException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONException
import org.json.JSONObject

class NativeSecretFile(
    context: Context,
    namespace: String,
    origin: String
) {
    /**
     * Ties file, key alias and authenticated data together; for namespace "cache" it is
     * offerpilot-cache- followed by 64 hex characters and -v1.
     */
    private val name: String
    private val file: AtomicFile
    private val associatedData: ByteArray

    init {
        // Accepts only 1 to 24 lowercase letters, digits or hyphens and otherwise throws
        // IllegalArgumentException, so the namespace cannot put path separators into the file
        // name.
        require(Namespace.matches(namespace))
        val fingerprint = originFingerprint(origin)
        name = "offerpilot-$namespace-$fingerprint-v1"
        file = AtomicFile(File(context.noBackupFilesDir, "$name.sealed"))
        // Authenticated on every encryption, so a file moved under another namespace or origin
        // fails the GCM tag check on read.
        associatedData = name.toByteArray(Charsets.UTF_8)
    }

    /**
     * Returns null only when the file is absent; a missing key, altered bytes or bad JSON all
     * surface as IOException.
     */
    fun read(): JSONObject? = synchronized(FileLock) {
        try {
            val sealed = try {
                file.openRead().use(::readBounded)
            } catch (missing: FileNotFoundException) {
                // A not-found error while the base file is present is a real I/O failure, not
                // absence, so it propagates.
                if (file.baseFile.exists()) throw missing
                return@synchronized null
            }
            // Layout: format byte, IV, then ciphertext followed by the GCM tag.
            if (sealed.size < HeaderSize + TagSize || sealed[0] != Format) {
                throw IOException("Invalid protected state")
            }
            // The key is only looked up here, never created, so a file without its key is reported
            // as an error rather than re-keyed.
            val key = keystore().getKey(name, null) as? SecretKey
                ?: throw IOException("Missing local encryption key")
            val cipher = Cipher.getInstance(Transformation)
            // Bytes 1 to 12 are the IV that write stored; 128 is TagSize expressed in bits.
            cipher.init(
                Cipher.DECRYPT_MODE,
                key,
                GCMParameterSpec(128, sealed.copyOfRange(1, HeaderSize))
            )
            cipher.updateAAD(associatedData)
            // doFinal also verifies the tag, so any change to IV, ciphertext or name throws
            // AEADBadTagException, which is mapped to IOException below.
            val clear = cipher.doFinal(sealed, HeaderSize, sealed.size - HeaderSize)
            try {
                JSONObject(String(clear, Charsets.UTF_8))
            } finally {
                // Wipes the plaintext bytes once parsed; the String and JSONObject built from them
                // are not wiped.
                clear.fill(0)
            }
        } catch (failure: GeneralSecurityException) {
            throw IOException("Local encryption is unavailable", failure)
        } catch (failure: ProviderException) {
            throw IOException("Local encryption is unavailable", failure)
        } catch (failure: JSONException) {
            throw IOException("Invalid protected state", failure)
        }
    }

    fun write(value: JSONObject) = synchronized(FileLock) {
        val clear = value.toString().toByteArray(Charsets.UTF_8)
        try {
            // Caps plaintext so the sealed file fits MaxBytes: 1048576 - 13 - 16 = 1048547 bytes,
            // since GCM ciphertext is as long as the plaintext.
            if (clear.size > MaxBytes - HeaderSize - TagSize) {
                throw IOException("Protected state is too large")
            }
            val cipher = Cipher.getInstance(Transformation)
            // No IV is passed, so the cipher generates one; its length is checked because the
            // format reserves exactly 12 bytes.
            cipher.init(Cipher.ENCRYPT_MODE, encryptionKey())
            if (cipher.iv.size != IvSize) throw IOException("Unexpected local encryption IV")
            cipher.updateAAD(associatedData)
            val encrypted = cipher.doFinal(clear)
            // Encryption is finished before the file is touched, so a crypto failure leaves the
            // previous file intact.
            val output = file.startWrite()
            try {
                output.write(Format.toInt())
                output.write(cipher.iv)
                output.write(encrypted)
                file.finishWrite(output)
            } catch (failure: IOException) {
                // Discards the partial write and keeps the previous file as it was.
                file.failWrite(output)
                throw failure
            }
        } catch (failure: GeneralSecurityException) {
            throw IOException("Local encryption is unavailable", failure)
        } catch (failure: ProviderException) {
            throw IOException("Local encryption is unavailable", failure)
        } finally {
            // Plaintext bytes are wiped whether the write succeeds or fails.
            clear.fill(0)
        }
    }

    /**
     * Removes the file and then the key, so the next write generates a fresh key; the final check
     * reports a file that survived deletion after the key is already gone.
     */
    fun clear() = synchronized(FileLock) {
        try {
            file.delete()
            val keystore = keystore()
            if (keystore.containsAlias(name)) keystore.deleteEntry(name)
            if (file.baseFile.exists()) {
                throw IOException("Could not delete protected state")
            }
        } catch (failure: GeneralSecurityException) {
            throw IOException("Local encryption is unavailable", failure)
        } catch (failure: ProviderException) {
            throw IOException("Local encryption is unavailable", failure)
        }
    }

    /**
     * Reuses the key under this alias if present, otherwise generates a 256-bit key inside the
     * keystore, usable only for GCM encryption and decryption with no padding.
     */
    private fun encryptionKey(): SecretKey {
        val keystore = keystore()
        (keystore.getKey(name, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            KeyStoreProvider
        )
        generator.init(
            KeyGenParameterSpec.Builder(
                name,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return generator.generateKey()
    }

    /**
     * Loading with null initialises the Android Keystore, which takes no stream or password.
     */
    private fun keystore(): KeyStore = KeyStore.getInstance(KeyStoreProvider).apply {
        load(null)
    }

    /**
     * Buffers at most MaxBytes and throws IOException as soon as another chunk would exceed it, so
     * an oversized file is rejected before it is fully read.
     */
    private fun readBounded(input: InputStream): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = input.read(buffer)
            if (read == -1) return output.toByteArray()
            if (output.size() + read > MaxBytes) throw IOException("Protected state is too large")
            output.write(buffer, 0, read)
        }
    }

    companion object {
        private const val Format: Byte = 1
        private const val HeaderSize = 13
        private const val IvSize = 12
        private const val KeyStoreProvider = "AndroidKeyStore"
        private const val MaxBytes = 1024 * 1024
        private const val TagSize = 16
        private const val Transformation = "AES/GCM/NoPadding"
        /**
         * Static, so every instance, whatever its name, is serialised through one lock within the
         * process.
         */
        private val FileLock = Any()
        private val Namespace = Regex("[a-z0-9-]{1,24}")

        /**
         * Hex-encodes the origin's SHA-256 as 64 lowercase characters, keeping arbitrary origin
         * text out of file names and key aliases.
         */
        private fun originFingerprint(origin: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(origin.toByteArray(Charsets.UTF_8))
                .joinToString("") { byte -> "%02x".format(byte) }
    }
}

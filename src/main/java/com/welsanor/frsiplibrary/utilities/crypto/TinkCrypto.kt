/*
 * Exposes a Tink AEAD primitive through the DataCipher encrypt and decrypt methods. Construction
 * registers Tink's configuration, loads or creates the keyset through AndroidKeysetManager, and
 * builds the Aead that both methods share. The constructor is private, so instances come only
 * through the companion's singletonHolder.
 */
package com.welsanor.frsiplibrary.utilities.crypto

import android.content.Context
import com.google.crypto.tink.KeysetHandle
import unnamed.SingletonHolder
import com.google.crypto.tink.integration.android.AndroidKeysetManager
import com.google.crypto.tink.config.TinkConfig
import com.google.crypto.tink.Config
import com.google.crypto.tink.Aead
import com.google.crypto.tink.aead.AeadFactory
import com.google.crypto.tink.aead.AeadKeyTemplates
import java.io.IOException
import java.security.GeneralSecurityException

// Encrypts data with a Tink primitive whose keyset is kept in shared preferences and protected by an Android Keystore master key.
class TinkCrypto private constructor(context: Context) : DataCipher() {
    private val aead: Aead

    init {
        try {
            // Registration must come before getPrimitive, which needs the registered AEAD key
            // managers.
            Config.register(TinkConfig.LATEST)
            aead = AeadFactory.getPrimitive(buildAead(context))
        } catch (e: GeneralSecurityException) {
            // Checked setup failures are rethrown unchecked, so construction fails instead of
            // leaving aead unset.
            throw RuntimeException(e)
        } catch (e: IOException) {
            throw RuntimeException(e)
        }
    }

    override fun decryptData(encryptedData: ByteArray, associatedData: ByteArray?): ByteArray {
        // Decryption succeeds only with the same associatedData given at encryption; otherwise
        // Tink throws GeneralSecurityException.
        return aead.decrypt(encryptedData, associatedData)
    }

    override fun encryptData(data: ByteArray, associatedData: ByteArray?): ByteArray {
        return aead.encrypt(data, associatedData)
    }

    companion object {
        /**
         * Changing these names points the manager at a different stored keyset, so earlier
         * ciphertexts would no longer decrypt.
         */
        private val prefFileName = "tink_pref"
        private val keysetName = "think_keyset"
        private val masterKeyUri = "android-keystore://keys.example"

        val singletonHolder: SingletonHolder<TinkCrypto, Context> =
            object : SingletonHolder<TinkCrypto, Context>(::TinkCrypto) {}

        @Throws(GeneralSecurityException::class, IOException::class)
        private fun buildAead(context: Context): KeysetHandle {
            return AndroidKeysetManager.Builder().withSharedPref(context, keysetName, prefFileName).withKeyTemplate(AeadKeyTemplates.AES256_GCM)
                    .withMasterKeyUri(masterKeyUri).build().keysetHandle
        }
    }
}

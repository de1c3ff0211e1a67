/*
 * Wraps another DataStorage so that every value is encrypted with a DataCipher before it is
 * written and decrypted after it is read. Reads turn undecryptable entries into the default value
 * and overwrite them. Writes re-decrypt and re-read what they just stored, and only log any
 * mismatch. The factory pairs the cipher from DataCipher.factory with a shared-preferences
 * storage.
 */
package com.welsanor.frsiplibrary.utilities.crypto;

import android.content.Context;

import java.security.Security;
import java.util.Arrays;

import unnamed.DataStorage;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.HexUtils;
import kotlin.jvm.internal.Intrinsics;
import unnamed.Logger2;
import unnamed.SharedPrefDataStorage;

public final class EncryptedStorage extends DataStorage {
    public static final EncryptedStorageFactory factory = new EncryptedStorageFactory(null);
    public final DataCipher cipher;
    public final DataStorage storage;

    static {
        // Runs once when the class is loaded and logs the installed java.security providers before
        // any storage is used.
        Logger2.info("Available Security providers: " + Arrays.toString(Security.getProviders()));
    }

    @Override
    public byte[] read(String key, byte[] defaultValue) {
        Intrinsics.checkNotNullParameter(key, "key");
        // Mask 2 leaves the default argument as null, so a missing key yields null here rather
        // than the caller's defaultValue.
        byte[] storedData = DataStorage.read$default(this.storage, key, null, 2, null);
        byte[] decryptedData = storedData != null ? DataCipher.safeDecryptData$default(this.cipher, storedData, null, 2, null) : null;
        // Only non-empty stored bytes that fail to decrypt are replaced. An empty stored array, or
        // a missing key, just falls through to defaultValue.
        if (decryptedData == null && storedData != null && !(storedData.length == 0)) {
            Logger2.warn("unable to encrypt data for key:" + key + " with given data, removing unusable data");
            // write with null encrypts an empty array, so the unreadable bytes are replaced by a
            // ciphertext of zero-length plaintext.
            write(key, null);
        }
        return decryptedData == null ? defaultValue : decryptedData;
    }

    @Override
    public void write(String key, byte[] data) {
        Intrinsics.checkNotNullParameter(key, "key");
        DataCipher dataCipher = this.cipher;
        // A null value is stored as the encryption of an empty array, so the key keeps an entry
        // instead of being removed.
        byte[] plainData = data == null ? new byte[0] : data;
        byte[] encryptedData = DataCipher.encryptData$default(dataCipher, plainData, null, 2, null);
        this.storage.write(key, encryptedData);
        // Round-trip check of the cipher and the underlying storage; mismatches are only logged
        byte[] decryptedData = DataCipher.decryptData$default(this.cipher, encryptedData, null, 2, null);
        if (!Arrays.equals(data, decryptedData)) {
            Logger2.warn("test decryption failed, data:" + (data != null ? data.length + " bytes" : null) + " decrypted:" + (decryptedData != null ? decryptedData.length + " bytes" : null));
        }
        // Rereads through the wrapped storage. The reference check skips the content compare when
        // the storage hands back the same array.
        byte[] storedEncryptedData = DataStorage.read$default(this.storage, key, null, 2, null);
        if (encryptedData != storedEncryptedData && !Arrays.equals(encryptedData, storedEncryptedData)) {
            Logger2.warn("test DataStorage failed, encrypted:" + HexUtils.toHex(encryptedData) + " vs storedEncryptedData:" + (storedEncryptedData != null ? HexUtils.toHex(storedEncryptedData) : null));
        }
    }

    public static final class EncryptedStorageFactory {
        public EncryptedStorageFactory() {
        }

        public EncryptedStorageFactory(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Synchronized on the factory. Each call builds a new EncryptedStorage, but the cipher is
         * whatever DataCipher.factory returns for the context.
         */
        public final synchronized EncryptedStorage create(Context context, SharedPrefDataStorage sharedPrefDataStorage) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(sharedPrefDataStorage, "sharedPrefDataStorage");
            DataCipher dataCipher = DataCipher.factory.get(context);
            return new EncryptedStorage(dataCipher, sharedPrefDataStorage, null);
        }
    }

    public EncryptedStorage(DataCipher dataCipher, DataStorage dataStorage) {
        this.cipher = dataCipher;
        this.storage = dataStorage;
    }

    public EncryptedStorage(DataCipher dataCipher, DataStorage dataStorage, DefaultConstructorMarker defaultConstructorMarker) {
        this(dataCipher, dataStorage);
    }
}

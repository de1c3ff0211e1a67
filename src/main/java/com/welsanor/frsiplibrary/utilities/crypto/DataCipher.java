/*
 * Defines the cipher contract that EncryptedStorage relies on: subclasses supply encryptData and
 * decryptData, which may throw, and safeDecryptData wraps decryption so that any failure becomes a
 * logged null. The static $default helpers let callers leave out associatedData. The nested
 * factory returns the instance held by TinkCrypto's companion singleton holder.
 */
package com.welsanor.frsiplibrary.utilities.crypto;

import android.content.Context;

import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.HexUtils;
import kotlin.jvm.internal.Intrinsics;
import unnamed.Logger2;

public abstract class DataCipher {

    public static final DataCipherFactory factory = new DataCipherFactory(null);

    /**
     * Encrypts data, lets exceptions bubble up to caller
     */
    public abstract byte[] encryptData(byte[] data, byte[] associatedData);

    /**
     * Kotlin default-argument bridge. Bit 2 of mask marks associatedData as omitted, so a mask of
     * 2 passes null whatever was given. A non-null handler is rejected because super calls with
     * default arguments are not supported.
     */
    public static byte[] encryptData$default(DataCipher dataCipher, byte[] data, byte[] associatedData, int mask, Object handler) {
        if (handler != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: encryptData");
        }
        return dataCipher.encryptData(data, (mask & 2) != 0 ? null : associatedData);
    }

    /**
     * Decrypts data, lets exceptions bubble up to caller
     */
    public abstract byte[] decryptData(byte[] encryptedData, byte[] associatedData);

    /**
     * Same bridge as encryptData$default: a mask of 2 replaces associatedData with null before
     * dispatch.
     */
    public static byte[] decryptData$default(DataCipher dataCipher, byte[] encryptedData, byte[] associatedData, int mask, Object handler) {
        if (handler != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: decryptData");
        }
        return dataCipher.decryptData(encryptedData, (mask & 2) != 0 ? null : associatedData);
    }

    /**
     * Returns the plaintext, or null when decryptData throws any Exception; the ciphertext is
     * logged as hex along with the error. A null encryptedData fails the non-null check before the
     * try, so it is not turned into null.
     */
    public final byte[] safeDecryptData(byte[] encryptedData, byte[] associatedData) {
        Intrinsics.checkNotNullParameter(encryptedData, "encryptedData");
        byte[] decryptData;
        try {
            decryptData = decryptData(encryptedData, associatedData);
        } catch (Exception exception) {
            Logger2.error(exception, "exception decrypting data:" + HexUtils.toHex(encryptedData));
            decryptData = null;
        }
        return decryptData;
    }

    public static byte[] safeDecryptData$default(DataCipher dataCipher, byte[] encryptedData, byte[] associatedData, int mask, Object handler) {
        if (handler != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: safeDecryptData");
        }
        return dataCipher.safeDecryptData(encryptedData, (mask & 2) != 0 ? null : associatedData);
    }

    public static final class DataCipherFactory {
        public DataCipherFactory() {
        }

        public DataCipherFactory(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Synchronized on the factory object. The result comes from TinkCrypto's singleton holder
         * and is cast to DataCipher.
         */
        public final synchronized DataCipher get(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            return (DataCipher) TinkCrypto.Companion.getSingletonHolder().getInstance(context);
        }
    }
}

/*
 * Holds one login's server, extension and PIN, with an optional encrypted copy of the PIN, and
 * passes it between Android components as a Parcelable. encryptPassword fills encryptedPin from
 * pin through a DataCipher, and decryptPassword or decryptPin recover pin from it. setPin drops
 * any cached ciphertext whenever the PIN changes. The derived flags valid, pinSaved,
 * passwordStored and needsPassword are computed once in the constructor and do not follow later
 * setter calls. Equality compares only server name and extension.
 */
package com.welsanor.frsiplibrary.profile;

import android.os.Parcel;
import android.os.Parcelable;

import com.welsanor.frsiplibrary.utilities.KUtilsKt;
import com.welsanor.frsiplibrary.utilities.crypto.DataCipher;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import unnamed.Logger2;
import kotlin.text.StringsKt;

public final class LoginCredentials implements Parcelable {

    public static final Companion Companion = new Companion(null);

    public boolean encrypted;
    public final String extension;
    public boolean rememberPin;
    public final boolean needsPassword;
    public final boolean passwordStored;
    public int loginType;
    public String serverName;
    public final boolean valid;

    public final boolean pinSaved;
    @NotNull
    public String pin;
    public byte[] encryptedPin;

    public LoginCredentials(String serverName,String pin) {
        // Mask 58 sets bits 2, 8, 16 and 32: extension becomes "", loginType -1, rememberPin false
        // and encryptedPin null.
        this(serverName,null, pin, 0, false, null, 58, null);
    }

    public LoginCredentials(String serverName, String extension, String pin) {
        this(serverName,extension, pin, 0, false, null, 56, null);
    }

    public LoginCredentials(String serverName,String extension, String pin, int loginType) {
        this(serverName, extension, pin, loginType, false, null, 48, null);
    }

    public LoginCredentials(String serverName, String extension, String pin, int loginType, boolean rememberPin, byte[] encryptedPin) {
        this.serverName = serverName;
        this.extension = extension;
        this.loginType = loginType;
        this.rememberPin = rememberPin;
        this.pin = pin;
        this.encryptedPin = encryptedPin;
        // Example: pin "1234" with encryptedPin null gives pinSaved true, passwordStored false and
        // needsPassword true. A blank pin with a non-empty encryptedPin gives pinSaved true,
        // passwordStored true and needsPassword false.
        pinSaved = !StringsKt.isBlank(pin) || encryptedPin != null;
        passwordStored = encryptedPin != null && encryptedPin.length != 0 && StringsKt.isBlank(pin);
        needsPassword = encryptedPin == null;
        // Calling length() here needs both serverName and extension to be non-null. The
        // two-argument constructor passes extension as "" through mask bit 2, so credentials built
        // that way are never valid.
        valid = serverName.length() > 0 && extension.length() > 0;
    }

    public final boolean getEncrypted() {
        return encrypted;
    }

    public final byte[] getEncryptedPin() {
        return encryptedPin;
    }

    @Override
    public boolean equals(Object obj) {
        return matches(obj);
    }

    public final String getExtension() {
        return extension;
    }

    public final boolean getRememberPin() {
        return rememberPin;
    }

    public final boolean getPinSaved() {
        return pinSaved;
    }

    public final int getLoginType() {
        return loginType;
    }

    /**
     * With no ciphertext it logs and returns "" without touching credentials. Otherwise the
     * decrypted bytes are decoded as UTF-8, written into credentials through setPin (as "" if
     * decryption gave nothing) and then read back as the result.
     */
    public static final String decryptPin(byte[] encryptedPin, LoginCredentials credentials, DataCipher cryptor) {
        String newPin = "";
        if (encryptedPin == null) {
            Logger2.error("password is not saved since encryptedPin is null, unable to decrypt, " + credentials.toString());
            return newPin;
        }
        byte[] data = DataCipher.decryptData$default(cryptor, encryptedPin, null, 2, null);
        String decrypted = data != null ? kotlin.text.StringsKt.decodeToString(data) : null;
        // When decryption returns nothing, the stored ciphertext is dropped. setEncryptedPin(null)
        // still marks encrypted true.
        if (decrypted == null && credentials.encryptedPin != null) {
            credentials.setEncryptedPin(null);
        }
        if (decrypted != null) {
            newPin = decrypted;
        }
        credentials.setPin(newPin);
        return credentials.getPin();
    }

    public final String getPin() {
        return pin;
    }

    public final String getServerName() {
        return serverName;
    }

    public final boolean getNeedsPassword() {
        return needsPassword;
    }

    public final boolean getPasswordStored() {
        return passwordStored;
    }

    /**
     * Ignores pin, loginType and encryption state, so two records for the same server and
     * extension match even when their PINs differ.
     */
    public final boolean matches(@Nullable Object obj) {
        if (obj instanceof LoginCredentials) {
            LoginCredentials credentials = (LoginCredentials) obj;
            return Intrinsics.areEqual(credentials.extension, extension) && Intrinsics.areEqual(credentials.serverName, serverName);
        }
        return false;
    }

    public final boolean getValid() {
        return valid;
    }

    /**
     * Synchronized so that concurrent calls on one instance don't interleave their reads and
     * writes of pin and encryptedPin.
     */
    public final synchronized String decryptPassword(@NotNull DataCipher cryptor) {
        StringBuilder sb = new StringBuilder();
        sb.append("decryptPassword, mainThread: ");
        sb.append(KUtilsKt.isMainThread());
        sb.append(", profile:");
        byte[] currentEncryptedPin = encryptedPin;
        sb.append(currentEncryptedPin != null ? new java.math.BigInteger(1, currentEncryptedPin).toString(16) : null);
        Logger2.debug(sb.toString());
        byte[] savedEncryptedPin = encryptedPin;
        if (!StringsKt.isBlank(pin)) {
            Logger2.warn("no need to decrypt, it's already decrypted");
            // decryptPin writes its result into pin through setPin before returning it. That also
            // clears encryptedPin if the value changed.
            String decyptedPin = decryptPin(savedEncryptedPin, this, cryptor);
            if (!Intrinsics.areEqual(decyptedPin, pin)) {
                throw new RuntimeException("Pin doesn't match, expected:" + pin + ", actual:" + decyptedPin);
            }
            return pin;
        }
        setPin(decryptPin(savedEncryptedPin, this, cryptor));
        return pin;
    }

    public final void setEncrypted(boolean value) {
        encrypted = value;
    }

    /**
     * Any assignment, including null, sets encrypted to true.
     */
    public final void setEncryptedPin(byte[] value) {
        encryptedPin = value;
        encrypted = true;
    }

    public final void setRememberPin(boolean value) {
        rememberPin = value;
    }

    public final void setLoginType(int value) {
        loginType = value;
    }

    /**
     * An unchanged value returns early, so the cached ciphertext survives. A new value invalidates
     * it by clearing encryptedPin.
     */
    public final void setPin(@NotNull String value) {
        if (Intrinsics.areEqual(pin, value)) {
            return;
        }
        this.pin = value;
        setEncryptedPin(null);
    }

    public final void setServerName(String value) {
        serverName = value;
    }

    /**
     * Reuses the cached ciphertext when present. Otherwise it encrypts pin's UTF-8 bytes and
     * caches the result, so the cipher runs only once until setPin changes the PIN.
     */
    public final byte[] encryptPassword(@NotNull DataCipher cryptor) {
        byte[] result = encryptedPin;
        if (result == null) {
            byte[] bytes = pin.getBytes(kotlin.text.Charsets.UTF_8);
            result = DataCipher.encryptData$default(cryptor, bytes, null, 2, null);
        }
        if (encryptedPin == null) {
            setEncryptedPin(result);
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NotNull Parcel dest, int flags) {
        dest.writeString(serverName);
        dest.writeString(extension);
        dest.writeString(pin);
        dest.writeInt(loginType);
        dest.writeInt(rememberPin ? 1 : 0);
    }

    public final static class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }
    }

    public static final Parcelable.Creator<LoginCredentials> CREATOR = new Parcelable.Creator<LoginCredentials>() {

        @NotNull
        public final LoginCredentials createFromParcel(@NotNull Parcel source) {
            return new LoginCredentials(source);
        }

        @NotNull
        public final LoginCredentials[] newArray(int size) {
            return new LoginCredentials[size];
        }
    };

    public LoginCredentials(@NotNull Parcel source) {
        // Mask 32 forces encryptedPin to null. The reads must stay in writeToParcel's order.
        this(String.valueOf(source.readString()), String.valueOf(source.readString()), String.valueOf(source.readString()), source.readInt(), source.readInt() == 1, null, 32, null);
    }

    public LoginCredentials(String serverName,String extension, String pin, int loginType, boolean rememberPin, byte[] encryptedPin, int mask, DefaultConstructorMarker constructorMarker) {
        // Each mask bit replaces one argument with its default: 1 sets serverName "", 2 extension
        // "", 8 loginType -1, 16 rememberPin false and 32 encryptedPin null. pin has no default.
        this((mask & 1) != 0 ? "" : serverName, (mask & 2) != 0 ? "" : extension, pin, (mask & 8) != 0 ? -1 : loginType, (mask & 16) != 0 ? false : rememberPin, (mask & 32) != 0 ? null : encryptedPin);
    }
}

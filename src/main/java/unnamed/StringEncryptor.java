package unnamed;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a field value for the status manager's XML requests (port 13134): AES/CBC/PKCS5 with a
 * zero IV, as base64, with the same placeholder key as the requests themselves.
 */
public final class StringEncryptor {

    private StringEncryptor() {
    }

    public static String encrypt(String value) {
        try {
            byte[] key = new byte[16];
            byte[] keyBytes = "AES_KEY_PLACEHOLDER".getBytes("UTF-8");
            System.arraycopy(keyBytes, 0, key, 0, Math.min(keyBytes.length, 16));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            return Base64.encodeToString(cipher.doFinal(value.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            Logger2.exception(e);
            return value;
        }
    }
}

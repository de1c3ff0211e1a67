/*
 * Declares encryption and decryption of byte arrays under a key, both able to throw
 * GeneralSecurityException.
 */
package unnamed;

import java.security.GeneralSecurityException;

public interface ByteCipher {
  public byte[] encrypt(byte[] plaintext, byte[] key)
      throws GeneralSecurityException;

  public byte[] decrypt(byte[] ciphertext, byte[] key)
      throws GeneralSecurityException;
}

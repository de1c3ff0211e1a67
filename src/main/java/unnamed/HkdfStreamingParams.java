/*
 * Checks and stores the settings for HKDF-based streaming encryption, and derives the plaintext
 * segment size from the ciphertext segment size.
 */
package unnamed;

import java.security.InvalidAlgorithmParameterException;
import java.util.Arrays;

public final class HkdfStreamingParams extends StreamingAead {
  public final byte[] ikm;
  
  public final String hkdfAlgorithm;
  
  public final int ciphertextSegmentSize;
  
  public final int plaintextSegmentSize;
  
  public final int firstSegmentOffset;
  
  public final int segmentSize;
  
  public HkdfStreamingParams(byte[] ikm, String hkdfAlgorithm, int segmentSize, int ciphertextSegmentSize, int firstSegmentOffset) throws InvalidAlgorithmParameterException {
    // The ikm must be at least 16 bytes and at least segmentSize bytes; the message reports the
    // larger of the two bounds.
    if (ikm.length < 16 || ikm.length < segmentSize)
      throw new InvalidAlgorithmParameterException("ikm too short, must be >= " + Math.max(16, segmentSize)); 
    AeadValidator.validateSegmentSize(segmentSize);
    // With segmentSize 16 the header is 24 bytes, so at firstSegmentOffset 0,
    // ciphertextSegmentSize must exceed 40.
    if (ciphertextSegmentSize <= getHeaderSize() + firstSegmentOffset + 16)
      throw new InvalidAlgorithmParameterException("ciphertextSegmentSize too small"); 
    // Keeps a private copy, so later changes to the caller's array do not affect it.
    this.ikm = Arrays.copyOf(ikm, ikm.length);
    this.hkdfAlgorithm = hkdfAlgorithm;
    this.segmentSize = segmentSize;
    this.ciphertextSegmentSize = ciphertextSegmentSize;
    this.firstSegmentOffset = firstSegmentOffset;
    this.plaintextSegmentSize = ciphertextSegmentSize - 16;
  }
  
  public int getHeaderSize() {
    return this.segmentSize + 8;
  }
}

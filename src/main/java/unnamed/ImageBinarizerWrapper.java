package unnamed;

import com.google.zxing.NotFoundException;

/**
 * Wraps a binarizer and caches the black matrix it produces.
 */
public final class ImageBinarizerWrapper {
    public BitMatrix cachedMatrix;
    public final ImageBinarizer binarizer;

    /**
     * A null binarizer is rejected here so every other method can delegate to it without a check.
     */
    public ImageBinarizerWrapper(ImageBinarizer binarizer) {
        if (binarizer == null) {
            throw new IllegalArgumentException("Binarizer must be non-null.");
        }
        this.binarizer = binarizer;
    }

    /**
     * Returns one row of the image as 1 bit data, as produced by the binarizer.
     *
     * @param y The row to fetch
     * @param row An optional preallocated row, passed on to the binarizer.
     * @return The bits of this row.
     */
    public BitRow getBlackRow(int y, BitRow row) throws NotFoundException {
        return binarizer.getBlackRow(y, row);
    }

    /**
     * Returns the whole image as 1 bit data.
     *
     * @return The matrix representing the image.
     */
    public BitMatrix getBlackMatrix() throws NotFoundException {
        // The matrix is created on demand the first time it is requested, then cached.
        if (cachedMatrix == null) {
            // The matrix is computed at most once per wrapper. If the binarizer throws, nothing is
            // cached and the next call tries again. Later callers get the same instance, so
            // changes made to it are seen by all of them.
            cachedMatrix = binarizer.getBlackMatrix();
        }
        return cachedMatrix;
    }

    /**
     * @return The width of the bitmap.
     */
    public int getWidth() {
        return binarizer.getWidth();
    }

    /**
     * @return The height of the bitmap.
     */
    public int getHeight() {
        return binarizer.getHeight();
    }

    /**
     * @return Whether this bitmap can be cropped.
     */
    public boolean isCropSupported() {
        return binarizer.getLuminanceSource().e();
    }

    /**
     * @return A cropped version of this object.
     */
    public ImageBinarizerWrapper crop() {
        LuminanceSource source = binarizer.getLuminanceSource().f();
        // The cropped wrapper gets a new binarizer and an empty cache. The matrix of this wrapper
        // is not carried over.
        return new ImageBinarizerWrapper(binarizer.createBinarizer(source));
    }

    @Override
    public String toString() {
        try {
            // Calling toString builds and caches the matrix if needed. A NotFoundException gives
            // an empty string instead of propagating.
            return getBlackMatrix().toString();
        } catch (NotFoundException e) {
            return "";
        }
    }
}

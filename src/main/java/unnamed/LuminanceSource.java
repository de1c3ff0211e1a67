/*
 * Abstract grayscale image of fixed width and height whose subclasses supply single rows or the
 * whole matrix of luminance bytes. Rotation is unsupported unless a subclass overrides it.
 * toString draws the image as text, one character per pixel.
 */
package unnamed;

public abstract class LuminanceSource {
    public final int width;
    public final int height;

    public LuminanceSource(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getWidth() {
        return this.width;
    }

    public abstract byte[] getRow(int y, byte[] row);

    public abstract byte[] getMatrix();

    public boolean isRotateSupported() {
        return false;
    }

    public LuminanceSource rotateCounterClockwise() {
        throw new UnsupportedOperationException("This luminance source does not support rotation by 90 degrees.");
    }

    @Override
    public final String toString() {
        byte[] row = new byte[this.width];
        // Capacity covers every pixel plus one newline per row.
        StringBuilder result = new StringBuilder(this.height * (this.width + 1));

        for (int y = 0; y < this.height; ++y) {
            // The same buffer is passed back each row, and the returned array is used in case a
            // subclass allocates a new one.
            row = this.getRow(y, row);

            for (int x = 0; x < this.width; ++x) {
                // Masking turns the signed byte into 0..255; a byte of -1 becomes 255.
                int luminance = row[x] & 255;

                // Four bands of 64: 0-63 '#', 64-127 '+', 128-191 '.', 192-255 space; luminance
                // 100 gives '+'.
                result.append(luminance < 64 ? '#' : (luminance < 128 ? '+' : (luminance < 192 ? '.' : ' ')));
            }

            result.append('\n');
        }

        return result.toString();
    }
}

package unnamed;

import java.io.IOException;
import java.io.Writer;

/**
 * Translates up to 3 octal digits to Unicode.
 * <p>Nul is not treated specially.</p>
 */
public class OctalEscapeTranslator extends CharSequenceTranslator {

    @Override
    public int translate(final CharSequence input, final int index, final Writer out) throws IOException {
        final int remaining = input.length() - index - 1; // how many characters left, ignoring the first \
        final StringBuilder builder = new StringBuilder();
        if (input.charAt(index) == '\\' && remaining > 0 && isOctalDigit(input.charAt(index + 1))) {
            final int next = index + 2;
            final int next2 = index + 3;

            // we know this is good as we checked it in the if block above
            builder.append(input.charAt(index + 1));

            if (remaining > 1 && isOctalDigit(input.charAt(next))) {
                builder.append(input.charAt(next));

                // A third digit is taken only after a first digit of 0 to 3, which caps the value
                // at \377 (255). So "\477" reads as "\47" and leaves the final '7' in place.
                if (remaining > 2 && isZeroToThree(input.charAt(index + 1)) && isOctalDigit(input.charAt(next2))) {
                    builder.append(input.charAt(next2));
                }
            }

            out.write(Integer.parseInt(builder.toString(), 8));
            return 1 + builder.length();
        }
        return 0;
    }

    public final boolean isOctalDigit(final char ch) {
        return ch >= '0' && ch <= '7';
    }

    public final boolean isZeroToThree(final char ch) {
        return ch >= '0' && ch <= '3';
    }
}

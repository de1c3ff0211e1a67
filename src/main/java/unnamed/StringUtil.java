/*
 * Small string helpers: a shared empty array and a writer of placeholder lists into a builder.
 */
package unnamed;

public final class StringUtil {

    public static final String[] EMPTY_STRINGS = new String[0];

    // Appends count "?" placeholders separated by commas.
    public static final void appendPlaceholders(StringBuilder builder, int count) {
        Intrinsics.checkNotNullParameter(builder, "builder");
        // A count of 3 appends "?,?,?"; a count of 0 or less appends nothing.
        for (int i = 0; i < count; i++) {
            builder.append("?");
            if (i < count - 1) {
                builder.append(",");
            }
        }
    }

    public static final StringBuilder newStringBuilder() {
        return new StringBuilder();
    }
}

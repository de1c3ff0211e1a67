/*
 * Maps a zero-based index in 0..5 to its one-based value, so 2 gives 3; any other index falls back
 * to 1.
 */
package unnamed;

public final class OneBasedMapper {

    public static int toIndexOneBased(int requestIndex) {
        int[] values = new int[]{1, 2, 3, 4, 5, 6};
        for (int value : values) {
            int zeroBasedValue = value - 1;
            if (value == 0) {
                throw null;
            }
            if (zeroBasedValue == requestIndex) {
                return value;
            }
        }
        return 1;
    }
}

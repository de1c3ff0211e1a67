/*
 * Holds a column count, a width array and two Segment values as public final fields with matching
 * getters; equality and hashing look only at the column count.
 */
package unnamed;

public final class ColumnLayout {
    public final Segment[] segments;
    public final int columnCount;
    public final int[] columnWidths;

    public ColumnLayout(int columnCount, int[] columnWidths, int seg1Lines, int seg2Lines, int seg2Space) {
        this.columnCount = columnCount;
        // The array is stored as passed, not copied, so later changes by the caller show through
        // getColumnWidths.
        this.columnWidths = columnWidths;
        // segments always has two entries, the first built from seg1Lines and the second from
        // seg2Lines.
        this.segments = new Segment[]{new Segment(seg1Lines, seg2Space), new Segment(seg2Lines, seg2Space)};
    }

    public Segment[] getSegments() {
        return segments;
    }

    public int[] getColumnWidths() {
        return columnWidths;
    }

    public int getColumnCount() {
        return columnCount;
    }

    /**
     * Compares and hashes by column count only.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof  ColumnLayout)) {
            return false;
        }

        ColumnLayout col = (ColumnLayout) other;

        return columnCount == col.columnCount;
    }

    @Override
    public int hashCode() {
        return columnCount;
    }

}

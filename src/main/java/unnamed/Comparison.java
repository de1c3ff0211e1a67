/*
 * Contract that judges two items equivalent and gives each item a label and a rank.
 */
package unnamed;

public interface Comparison {
    boolean areEquivalent(ComparableItem first, ComparableItem second);

    String getLabel(ComparableItem item);

    int getRank(ComparableItem item);
}

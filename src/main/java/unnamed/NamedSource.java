/*
 * A named source that accepts a listener through setListener.
 */
package unnamed;

public interface NamedSource {
    String getName();

    void setListener(SourceListener listener);
}

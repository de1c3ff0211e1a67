/*
 * Callback that receives the new integer index after a change.
 */
package unnamed;

public interface IndexListener {

    void onIndexChanged(int newIndex);

}

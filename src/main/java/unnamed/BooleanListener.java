/*
 * Callback that receives a key together with its new boolean value.
 */
package unnamed;

public interface BooleanListener {
  void onBooleanChanged(String key, boolean value);
}

/*
 * Callback that receives an Event3 through its single method, onEvent.
 */
package unnamed;

public interface EventListener {
  void onEvent(Event3 event);
}

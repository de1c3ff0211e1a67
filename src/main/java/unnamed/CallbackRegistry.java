/*
 * Holds two priority-ordered maps of script callbacks, edit and create, and runs them against an
 * event holder. runCallbacks walks every edit callback in ascending key order, snapshotting the
 * holder's current event before each call and restoring it when the result asks for that. It then
 * runs every create callback in ascending key order and ignores their results.
 */
package unnamed;

import java.util.Collections;
import java.util.TreeMap;

public final class CallbackRegistry {

  public final TreeMap<Integer, ScriptFunction> editCallbacks = new TreeMap<>();

  public final TreeMap<Integer, ScriptFunction> createCallbacks = new TreeMap<>();

  /**
   * Calls the callback with a one-element argument list. Any result that is not a NumericValue
   * maps to -1, so a non-numeric result and a numeric -1 look the same to callers.
   */
  public static int invokeAsInt(ScriptScope scope, ScriptFunction callback, ScriptValue interactor)
      {
    ScriptValue result = callback.invoke(
        scope,  Collections.singletonList(interactor));
    return (result instanceof NumericValue)
        ? ScriptValues.toInt(result.getNumber()) : -1;
  }

  /**
   * A null mode is matched as "" and throws like any other mode besides "create" or "edit". If
   * priority i is already taken, the callback goes one past the highest key, so nothing is
   * replaced: with keys {1, 5}, i = 1 gives key 6.
   */
  public void registerCallback(String string, int i, ScriptFunction callback, String mode)
       {
    TreeMap<Integer, ScriptFunction> map;
    switch (mode == null ? "" : mode) {
      case "create":
        map = createCallbacks;
        break;
      case "edit":
        map = editCallbacks;
        break;
      default:
        throw new IllegalStateException(
            "Unknown callback type: " + mode);
    }    map.put(map.containsKey(i) ? map.lastKey()  + 1 : i,
        callback);
  }

  public void runCallbacks(ScriptScope scope, EventHolder interimRunner) throws CloneNotSupportedException
  {
    EventHolderValue interactor = new EventHolderValue(
        interimRunner);

    for (int priority : editCallbacks.keySet()) {
      // The clone is taken before the call, so it holds the event as it was when this callback
      // started.
      ScriptEvent phase = (ScriptEvent) interimRunner.getCurrentEvent().clone();
      int fallback = invokeAsInt(scope, editCallbacks.get(priority), interactor);
      // A result of 2, or -1 (also the value for a non-numeric result), puts the pre-call snapshot
      // back as the current event; any other value keeps whatever the callback left.
      switch (fallback) {
        case 2:
        case -1:
          interimRunner.setCurrentEvent(phase);
        default:
          break;
      }
    }

    for (int priority : createCallbacks.keySet()) {
      invokeAsInt(scope, createCallbacks.get(priority), interactor);
    }
  }
}

/*
 * Holds string-keyed tags and a set of Closeable resources, and closes both when clear runs. Tags
 * are read and written under the tag map's lock, and setTagIfAbsent keeps the first value stored
 * for each key. After clear, the isCleared flag makes setTagIfAbsent close the value it returns,
 * so resources added later are still closed.
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public abstract class CloseableStore {
  public final Map<String, Object> tagMap = new HashMap<String, Object>();
  
  public final Set<Closeable> closeables = new LinkedHashSet<Closeable>();
  
  public volatile boolean isCleared = false;
  
  /**
   * Values that are not Closeable are ignored. An IOException from close is rethrown unchecked,
   * which stops clear before the remaining values and onCleared.
   */
  public static void closeWithRuntimeException(Object value) {
    if (value instanceof Closeable)
      try {
        ((Closeable)value).close();
        return;
      } catch (IOException e) {
        throw new RuntimeException(e);
      }  
  }
  
  public final void clear() {
    // The flag is set before anything is closed, so a concurrent setTagIfAbsent that reads it
    // closes its own value.
    this.isCleared = true;
    if (this.tagMap != null)
      synchronized (this.tagMap) {
        Iterator<Object> iterator = this.tagMap.values().iterator();
        while (iterator.hasNext())
          closeWithRuntimeException(iterator.next()); 
      }  
    if (this.closeables != null)
      synchronized (this.closeables) {
        Iterator<Closeable> iterator = this.closeables.iterator();
        while (iterator.hasNext())
          closeWithRuntimeException(iterator.next()); 
      }  
    onCleared();
  }
  
  public <T> T getTag(String key) {
    if (this.tagMap == null)
      return null; 
    synchronized (this.tagMap) {
      return (T)this.tagMap.get(key);
    } 
  }
  
  public void onCleared() {}
  
  public <T> T setTagIfAbsent(String key, T newValue) {
    Object previous;
    T result = newValue;
    synchronized (this.tagMap) {
      Object existing = this.tagMap.get(key);
      if (existing == null)
        this.tagMap.put(key, newValue); 
      previous = existing;
    } 
    if (previous != null)
      result = (T)previous; 
    if (this.isCleared)
      closeWithRuntimeException(result); 
    return result;
  }
}

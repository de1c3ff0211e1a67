/*
 * Describes the conditions a work item requires: network type, battery, charging, idle, storage,
 * and content-URI triggers with their delays. Builder collects settings, and build passes them to
 * the builder constructor. That constructor drops the idle flag below API 23 and the
 * content-trigger settings below API 24. A copy constructor and public setters allow changes
 * later. equals and hashCode cover the same eight fields, so an instance used as a map key must
 * not be mutated afterward.
 */
package unnamed;

import android.os.Build;

import androidx.work.NetworkType;

public final class Constraints {
  /**
   * Shared instance with every requirement off and network NOT_REQUIRED; its fields can still be
   * changed through the public setters, and every reader of NONE sees the change.
   */
  public static final Constraints NONE = new Builder().build();
  
  public ContentUriTriggers mContentUriTriggers = new ContentUriTriggers();
  
  /**
   * A value of -1 is the unset default for both content-trigger delays; it stays when the builder
   * constructor skips them below API 24.
   */
  public long mContentTriggerMaxDelayMillis = -1L;
  
  public long mContentTriggerUpdateDelayMillis = -1L;
  
  public NetworkType mRequiredNetworkType = NetworkType.NOT_REQUIRED;
  
  public boolean mRequiresBatteryNotLow;
  
  public boolean mRequiresCharging;
  
  public boolean mRequiresDeviceIdle;
  
  public boolean mRequiresStorageNotLow;
  
  public Constraints() {}
  
  /**
   * Copies builder fields one by one; the API-level checks below decide which requirements are
   * kept on the running device.
   */
  public Constraints(Builder builder) {
    this.mRequiresBatteryNotLow = builder.mRequiresBatteryNotLow;
    boolean charging = builder.mRequiresCharging;
    this.mRequiresCharging = charging;
    this.mRequiredNetworkType = builder.mRequiredNetworkType;
    // The device-idle requirement is kept only on API 23 and above. On older devices it is always
    // false.
    this.mRequiresDeviceIdle = Build.VERSION.SDK_INT >= 23 && builder.mRequiresDeviceIdle;
    this.mRequiresStorageNotLow = builder.mRequiresStorageNotLow;
    // Below API 24 the field initializers stay in effect: an empty ContentUriTriggers and -1 for
    // both delays.
    if (Build.VERSION.SDK_INT >= 24) {
      this.mContentUriTriggers = builder.mContentUriTriggers;
      this.mContentTriggerUpdateDelayMillis = builder.mContentTriggerUpdateDelayMillis;
      this.mContentTriggerMaxDelayMillis = builder.mContentTriggerMaxDelayMillis;
    } 
  }
  
  /**
   * Copies every field, including the idle flag, without checking the API level again. The
   * ContentUriTriggers object is shared by reference, so changing its contents through one
   * instance changes the other.
   */
  public Constraints(Constraints other) {
    this.mRequiresBatteryNotLow = other.mRequiresBatteryNotLow;
    this.mRequiresCharging = other.mRequiresCharging;
    this.mRequiredNetworkType = other.mRequiredNetworkType;
    this.mRequiresDeviceIdle = other.mRequiresDeviceIdle;
    this.mRequiresStorageNotLow = other.mRequiresStorageNotLow;
    this.mContentTriggerUpdateDelayMillis = other.mContentTriggerUpdateDelayMillis;
    this.mContentTriggerMaxDelayMillis = other.mContentTriggerMaxDelayMillis;
    this.mContentUriTriggers = other.mContentUriTriggers;
  }
  
  public ContentUriTriggers getContentUriTriggers() {
    return this.mContentUriTriggers;
  }
  
  public NetworkType getRequiredNetworkType() {
    return this.mRequiredNetworkType;
  }
  
  public long getTriggerContentUpdateDelay() {
    return this.mContentTriggerUpdateDelayMillis;
  }
  
  public long getTriggerMaxContentDelay() {
    return this.mContentTriggerMaxDelayMillis;
  }
  
  /**
   * True when at least one content-URI trigger is registered.
   */
  public boolean hasContentUriTriggers() {
    return (this.mContentUriTriggers.size() > 0);
  }
  
  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true; 
    if (o != null) {
      // Only another Constraints instance can match; other types give false, and null reaches the
      // false at the end.
      if (Constraints.class != o.getClass())
        return false; 
      Constraints constraints = (Constraints)o;
      if (this.mRequiresBatteryNotLow != constraints.mRequiresBatteryNotLow)
        return false; 
      if (this.mRequiresCharging != constraints.mRequiresCharging)
        return false; 
      if (this.mRequiresDeviceIdle != constraints.mRequiresDeviceIdle)
        return false; 
      if (this.mRequiresStorageNotLow != constraints.mRequiresStorageNotLow)
        return false; 
      if (this.mContentTriggerUpdateDelayMillis != constraints.mContentTriggerUpdateDelayMillis)
        return false; 
      if (this.mContentTriggerMaxDelayMillis != constraints.mContentTriggerMaxDelayMillis)
        return false; 
      // Network type is compared by reference, which is enough for enum constants.
      if (this.mRequiredNetworkType != constraints.mRequiredNetworkType)
        return false; 
      return this.mContentUriTriggers.equals(constraints.mContentUriTriggers);
    } 
    return false;
  }
  
  public boolean isDeviceIdle() {
    return this.mRequiresDeviceIdle;
  }
  
  public boolean isBatteryNotLow() {
    return this.mRequiresBatteryNotLow;
  }
  
  public boolean isCharging() {
    return this.mRequiresCharging;
  }
  
  @Override
  public int hashCode() {
    // Folds the network type and the four booleans with the multiply-by-31 scheme, matching the
    // fields compared in equals.
    int i = ((((this.mRequiredNetworkType.hashCode() * 31 + (this.mRequiresBatteryNotLow ? 1 : 0)) * 31
        + (this.mRequiresCharging ? 1 : 0)) * 31 + (this.mRequiresDeviceIdle ? 1 : 0)) * 31
        + (this.mRequiresStorageNotLow ? 1 : 0)) * 31;
    // Each long is folded to an int by XORing its upper and lower 32 bits; for the default -1,
    // 0xFFFFFFFFFFFFFFFF ^ 0x00000000FFFFFFFF gives 0xFFFFFFFF00000000, whose low int is 0.
    long updateDelay = this.mContentTriggerUpdateDelayMillis;
    long maxDelay = this.mContentTriggerMaxDelayMillis;
    return ((i + (int)(updateDelay ^ updateDelay >>> 32L)) * 31 + (int)(maxDelay ^ maxDelay >>> 32L)) * 31 + this.mContentUriTriggers.hashCode();
  }
  
  public boolean isStorageNotLow() {
    return this.mRequiresStorageNotLow;
  }
  
  /**
   * The setters store values as given and skip the API-level filtering done by the builder
   * constructor.
   */
  public void setContentUriTriggers(ContentUriTriggers triggers) {
    this.mContentUriTriggers = triggers;
  }
  
  public void setRequiredNetworkType(NetworkType networkType) {
    this.mRequiredNetworkType = networkType;
  }
  
  public void setDeviceIdle(boolean deviceIdle) {
    this.mRequiresDeviceIdle = deviceIdle;
  }
  
  public void setBatteryNotLow(boolean batteryNotLow) {
    this.mRequiresBatteryNotLow = batteryNotLow;
  }
  
  public void setCharging(boolean charging) {
    this.mRequiresCharging = charging;
  }
  
  public void setStorageNotLow(boolean storageNotLow) {
    this.mRequiresStorageNotLow = storageNotLow;
  }
  
  public void setTriggerContentUpdateDelay(long delay) {
    this.mContentTriggerUpdateDelayMillis = delay;
  }
  
  public void setTriggerContentMaxDelay(long delay) {
    this.mContentTriggerMaxDelayMillis = delay;
  }
  
  /**
   * Only the network type has a fluent setter; the other public fields keep their defaults unless
   * assigned directly before build.
   */
  public static final class Builder {
    public boolean mRequiresBatteryNotLow = false;
    
    public boolean mRequiresCharging = false;
    
    public NetworkType mRequiredNetworkType = NetworkType.NOT_REQUIRED;
    
    public boolean mRequiresDeviceIdle = false;
    
    public boolean mRequiresStorageNotLow = false;
    
    public long mContentTriggerUpdateDelayMillis = -1L;
    
    public long mContentTriggerMaxDelayMillis = -1L;
    
    public ContentUriTriggers mContentUriTriggers = new ContentUriTriggers();
    
    /**
     * Each call creates a new Constraints, so one builder can produce several instances; on API 24
     * and above they share the builder's ContentUriTriggers object.
     */
    public Constraints build() {
      return new Constraints(this);
    }
    
    public Builder setRequiredNetworkType(NetworkType networkType) {
      this.mRequiredNetworkType = networkType;
      return this;
    }
  }
}

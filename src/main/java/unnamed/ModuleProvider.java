/*
 * Dagger factory whose get asks AppModule for an AttendeeStore on every call and fails with the
 * given message if that method returns null.
 */
package unnamed;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ModuleProvider implements Factory<AttendeeStore> {
  @Override
  public AttendeeStore get() {
    return provideValue();
  }

  public static ModuleProvider create() {
    return InstanceHolder.INSTANCE;
  }

  public static AttendeeStore provideValue() {
    return Preconditions.checkNotNull(AppModule.provideAttendeeStore(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static final class InstanceHolder {
    public static final ModuleProvider INSTANCE = new ModuleProvider();
  }
}

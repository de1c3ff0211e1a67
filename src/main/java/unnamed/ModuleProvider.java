package unnamed;

public final class ModuleProvider implements o91<AttendeeStore> {
  @Override
  public AttendeeStore get() {
    return provideValue();
  }

  public static ModuleProvider create() {
    return InstanceHolder.INSTANCE;
  }

  public static AttendeeStore provideValue() {
    return zh3.c(AppModule.provideAttendeeStore(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static final class InstanceHolder {
    public static final ModuleProvider INSTANCE = new ModuleProvider();
  }
}

/*
 * Keeps the Room database it is built with and runs no queries; getRequiredConverters reports that
 * no type converters are needed.
 */
package unnamed;

import androidx.room.RoomDatabase;

import java.util.Collections;
import java.util.List;

/**
 * Room implementation of SelectedMessageDao, which declares no queries.
 */
public final class SelectedMessageDao_Impl implements SelectedMessageDao {
  private final RoomDatabase __db;

  public SelectedMessageDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

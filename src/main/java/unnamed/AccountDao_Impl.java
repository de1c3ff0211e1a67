/*
 * Room's generated class for the query-less AccountDao: it only holds the database it was built
 * with, and getRequiredConverters reports that no type converters are needed.
 */
package unnamed;

import androidx.room.RoomDatabase;

import java.util.Collections;
import java.util.List;

/**
 * Room implementation of AccountDao, which declares no queries.
 */
public final class AccountDao_Impl implements AccountDao {
  private final RoomDatabase __db;

  public AccountDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

/*
 * Implements ContactDao over a single `contacts` table of 34 columns, turning PhonebookContact
 * objects into SQL parameters and turning cursor rows back into PhonebookContact objects. The
 * constructor builds three entity adapters and one shared statement over __db. The write methods
 * reuse these inside an explicit beginTransaction, setTransactionSuccessful and endTransaction
 * sequence. The read methods acquire a pooled RoomSQLiteQuery, bind its arguments, and pass
 * CoroutinesRoom.execute a Callable that walks the cursor and maps each row by column positions
 * looked up by name. Each overridden ContactDao method takes a Continuation and returns whatever
 * CoroutinesRoom.execute or RoomDatabaseKt.withTransaction returns, so callers see it as a
 * suspending call. Two methods instead run an interface default inside withTransaction through the
 * public bridges mergeContactsDefault and replaceContactsDefault, passing this DAO along.
 */
package com.welsanor.contacts.refactor.data.source.local;

import android.content.Context;
import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.SharedSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import unnamed.PhonebookContact;
import kotlin.coroutines.Continuation;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;
import kotlin.Unit;

public final class ContactDaoImpl implements ContactDao {
   /**
    * Every adapter, statement and Callable in the class uses this one database. The write
    * Callables call beginTransaction, setTransactionSuccessful and endTransaction on it directly,
    * and the adapters are built over the same instance. So an adapter's statement runs inside the
    * transaction that its Callable has just opened on this object, and it commits or rolls back
    * with it.
    */
   public final RoomDatabase __db;
   /**
    * This is the insert adapter built on the INSERT OR IGNORE statement below. insert and
    * insertAll both use it.
    */
   public final EntityInsertionAdapter<PhonebookContact> insertAdapter;
   /**
    * Deletes by key alone. Its bind reads only getContactId, so every other field of the passed
    * contact is ignored, and a contact that holds just the right id is enough to remove the stored
    * row. A null id is bound as NULL, and `id = NULL` is never true in SQL, so such a call removes
    * nothing and raises no error.
    */
   public final EntityDeletionOrUpdateAdapter<PhonebookContact> deleteAdapter;
   /**
    * Rewrites all 34 columns of the row whose id equals the contact's id. It uses 35 placeholders:
    * 34 for the SET list and one more for the WHERE clause. updateContact is the only method in
    * the class that calls it, through handle.
    */
   public final EntityDeletionOrUpdateAdapter<PhonebookContact> updateAdapter;
   /**
    * A statement with no parameters, used only by deleteAll. SharedSQLiteStatement hands out its
    * compiled statement through acquire and takes it back through release, so every acquire needs
    * a matching release. deleteAll makes sure of this by releasing in its outer finally block.
    */
   public final SharedSQLiteStatement deleteAllStatement;

   /**
    * Builds the helper objects and nothing else; no SQL runs here. Each adapter supplies its SQL
    * through createQuery, and Room compiles that SQL when the statement is first acquired. So a
    * broken string surfaces on the first call that uses the adapter, not when the DAO is
    * constructed. All four helpers share the database passed in here.
    */
   public ContactDaoImpl(RoomDatabase __db) {
      this.__db = __db;
      this.insertAdapter = new EntityInsertionAdapter<PhonebookContact>(__db) {
         // The column list and the placeholder list both have 34 entries and must stay in step
         // with bind below: whatever bind puts at position n is stored in the n-th column named
         // here. To add a column, change this string, the placeholder count, bind, the UPDATE
         // adapter, readContact and every reader that calls getColumnIndexOrThrow.
         @Override
         public String createQuery() {
            return "INSERT OR IGNORE INTO `contacts` (`id`,`imUser`,`firstName`,`lastName`,`otherName`,`fullName`,`firstNamePronunciation`,`lastNamePronunciation`,`nameTitle`,`company`,`department`,`jobTitle`,`employeeType`,`faculty`,`studentProgram`,`studentYear`,`studentLevel`,`phoneNumber`,`mobileNumber`,`otherNumber`,`smsNumber`,`fax`,`email`,`location`,`buddy`,`ringType`,`recordType`,`recordOwner`,`isFavorite`,`groupId`,`indexFirst`,`indexLast`,`indexFirstPronunciation`,`indexLastPronunciation`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
         }

         // Binds one contact into positions 1 to 34, in the order of the column list above. Each
         // String getter is tested for null first, so an absent value is written as SQL NULL
         // through bindNull instead of being passed to bindString. The favorite flag and the group
         // are bound without a null test and always produce an integer value.
         @Override
         public void bind(SupportSQLiteStatement statement, PhonebookContact entity) {
            // Position 1 is the id. The same getter also feeds the update adapter at positions 1
            // and 35 and the delete adapter at position 1, so the key written here is the key the
            // later update and delete match on.
            if (entity.getContactId() == null) {
               statement.bindNull(1);
            } else {
               statement.bindString(1, entity.getContactId());
            }

            // From here on, each block binds one String column at the next position. Every pair of
            // lines follows the same null-or-string pattern, so one wrong index would shift a
            // value into a neighbouring column without any error.
            if (entity.getImUser() == null) {
               statement.bindNull(2);
            } else {
               statement.bindString(2, entity.getImUser());
            }

            if (entity.getFirstName() == null) {
               statement.bindNull(3);
            } else {
               statement.bindString(3, entity.getFirstName());
            }

            if (entity.getLastName() == null) {
               statement.bindNull(4);
            } else {
               statement.bindString(4, entity.getLastName());
            }

            if (entity.getOtherName() == null) {
               statement.bindNull(5);
            } else {
               statement.bindString(5, entity.getOtherName());
            }

            if (entity.getFullName() == null) {
               statement.bindNull(6);
            } else {
               statement.bindString(6, entity.getFullName());
            }

            if (entity.getFirstNamePronunciation() == null) {
               statement.bindNull(7);
            } else {
               statement.bindString(7, entity.getFirstNamePronunciation());
            }

            if (entity.getLastNamePronunciation() == null) {
               statement.bindNull(8);
            } else {
               statement.bindString(8, entity.getLastNamePronunciation());
            }

            if (entity.getNameTitle() == null) {
               statement.bindNull(9);
            } else {
               statement.bindString(9, entity.getNameTitle());
            }

            if (entity.getCompany() == null) {
               statement.bindNull(10);
            } else {
               statement.bindString(10, entity.getCompany());
            }

            if (entity.getDepartment() == null) {
               statement.bindNull(11);
            } else {
               statement.bindString(11, entity.getDepartment());
            }

            if (entity.getJobTitle() == null) {
               statement.bindNull(12);
            } else {
               statement.bindString(12, entity.getJobTitle());
            }

            if (entity.getEmployeeType() == null) {
               statement.bindNull(13);
            } else {
               statement.bindString(13, entity.getEmployeeType());
            }

            if (entity.getFaculty() == null) {
               statement.bindNull(14);
            } else {
               statement.bindString(14, entity.getFaculty());
            }

            if (entity.getStudentProgram() == null) {
               statement.bindNull(15);
            } else {
               statement.bindString(15, entity.getStudentProgram());
            }

            if (entity.getStudentYear() == null) {
               statement.bindNull(16);
            } else {
               statement.bindString(16, entity.getStudentYear());
            }

            if (entity.getStudentLevel() == null) {
               statement.bindNull(17);
            } else {
               statement.bindString(17, entity.getStudentLevel());
            }

            if (entity.getPhoneNumber() == null) {
               statement.bindNull(18);
            } else {
               statement.bindString(18, entity.getPhoneNumber());
            }

            if (entity.getMobileNumber() == null) {
               statement.bindNull(19);
            } else {
               statement.bindString(19, entity.getMobileNumber());
            }

            if (entity.getOtherNumber() == null) {
               statement.bindNull(20);
            } else {
               statement.bindString(20, entity.getOtherNumber());
            }

            if (entity.getSmsNumber() == null) {
               statement.bindNull(21);
            } else {
               statement.bindString(21, entity.getSmsNumber());
            }

            if (entity.getFax() == null) {
               statement.bindNull(22);
            } else {
               statement.bindString(22, entity.getFax());
            }

            if (entity.getEmail() == null) {
               statement.bindNull(23);
            } else {
               statement.bindString(23, entity.getEmail());
            }

            if (entity.getLocation() == null) {
               statement.bindNull(24);
            } else {
               statement.bindString(24, entity.getLocation());
            }

            if (entity.getBuddy() == null) {
               statement.bindNull(25);
            } else {
               statement.bindString(25, entity.getBuddy());
            }

            if (entity.getRingType() == null) {
               statement.bindNull(26);
            } else {
               statement.bindString(26, entity.getRingType());
            }

            if (entity.getRecordType() == null) {
               statement.bindNull(27);
            } else {
               statement.bindString(27, entity.getRecordType());
            }

            if (entity.getRecordOwner() == null) {
               statement.bindNull(28);
            } else {
               statement.bindString(28, entity.getRecordOwner());
            }

            // The flag is stored as an integer: true as 1 and false as 0. Every reader decodes any
            // non-zero value as true, so a stored 1 comes back as true and a stored 0 as false,
            // and the value survives a write and a read.
            statement.bindLong(29, entity.getFavorite() ? 1L : 0L);
            // The group value is widened to long so it can go through bindLong. The readers take
            // it back with getInt, so a group such as 7 is stored as 7 and read back as 7.
            statement.bindLong(30, (long)entity.getGroup());
            // Positions 31 to 34 go back to String columns after the two numeric ones. They match
            // indexFirst through indexLastPronunciation at the end of the column list.
            if (entity.getIndexFirst() == null) {
               statement.bindNull(31);
            } else {
               statement.bindString(31, entity.getIndexFirst());
            }

            if (entity.getIndexLast() == null) {
               statement.bindNull(32);
            } else {
               statement.bindString(32, entity.getIndexLast());
            }

            if (entity.getIndexFirstPronunciation() == null) {
               statement.bindNull(33);
            } else {
               statement.bindString(33, entity.getIndexFirstPronunciation());
            }

            if (entity.getIndexLastPronunciation() == null) {
               statement.bindNull(34);
            } else {
               statement.bindString(34, entity.getIndexLastPronunciation());
            }

         }
      };
      // Built over the same __db as the insert adapter. EntityDeletionOrUpdateAdapter.handle binds
      // one entity through bind below, executes the DELETE and returns the number of rows removed.
      // deleteContact discards that number.
      this.deleteAdapter = new EntityDeletionOrUpdateAdapter<PhonebookContact>(__db) {
         @Override
         public String createQuery() {
            return "DELETE FROM `contacts` WHERE `id` = ?";
         }

         @Override
         public void bind(SupportSQLiteStatement statement, PhonebookContact entity) {
            // This is the only value the DELETE needs: the contact's id, or NULL when the id is
            // null.
            if (entity.getContactId() == null) {
               statement.bindNull(1);
            } else {
               statement.bindString(1, entity.getContactId());
            }

         }
      };
      // The same kind of adapter as deleteAdapter, but its handle runs the UPDATE below. A contact
      // whose id matches no row therefore changes nothing and raises no error; handle just reports
      // zero rows.
      this.updateAdapter = new EntityDeletionOrUpdateAdapter<PhonebookContact>(__db) {
         @Override
         public String createQuery() {
            // OR IGNORE makes SQLite skip the change instead of failing when the update would
            // break a constraint, so a rejected update is as silent as one that matched nothing.
            // The SET list writes `id` back from the same getter the WHERE clause uses, so the key
            // itself does not change through this path.
            return "UPDATE OR IGNORE `contacts` SET `id` = ?,`imUser` = ?,`firstName` = ?,`lastName` = ?,`otherName` = ?,`fullName` = ?,`firstNamePronunciation` = ?,`lastNamePronunciation` = ?,`nameTitle` = ?,`company` = ?,`department` = ?,`jobTitle` = ?,`employeeType` = ?,`faculty` = ?,`studentProgram` = ?,`studentYear` = ?,`studentLevel` = ?,`phoneNumber` = ?,`mobileNumber` = ?,`otherNumber` = ?,`smsNumber` = ?,`fax` = ?,`email` = ?,`location` = ?,`buddy` = ?,`ringType` = ?,`recordType` = ?,`recordOwner` = ?,`isFavorite` = ?,`groupId` = ?,`indexFirst` = ?,`indexLast` = ?,`indexFirstPronunciation` = ?,`indexLastPronunciation` = ? WHERE `id` = ?";
         }

         // Fills positions 1 to 34 exactly as the insert adapter's bind does, one per column in
         // SET order, and then position 35 for the WHERE clause. If the two bind methods fall out
         // of step, insert and update would write the same contact differently.
         @Override
         public void bind(SupportSQLiteStatement statement, PhonebookContact entity) {
            if (entity.getContactId() == null) {
               statement.bindNull(1);
            } else {
               statement.bindString(1, entity.getContactId());
            }

            // As in the insert bind, each String column below is bound at the next position, with
            // a null value written as SQL NULL.
            if (entity.getImUser() == null) {
               statement.bindNull(2);
            } else {
               statement.bindString(2, entity.getImUser());
            }

            if (entity.getFirstName() == null) {
               statement.bindNull(3);
            } else {
               statement.bindString(3, entity.getFirstName());
            }

            if (entity.getLastName() == null) {
               statement.bindNull(4);
            } else {
               statement.bindString(4, entity.getLastName());
            }

            if (entity.getOtherName() == null) {
               statement.bindNull(5);
            } else {
               statement.bindString(5, entity.getOtherName());
            }

            if (entity.getFullName() == null) {
               statement.bindNull(6);
            } else {
               statement.bindString(6, entity.getFullName());
            }

            if (entity.getFirstNamePronunciation() == null) {
               statement.bindNull(7);
            } else {
               statement.bindString(7, entity.getFirstNamePronunciation());
            }

            if (entity.getLastNamePronunciation() == null) {
               statement.bindNull(8);
            } else {
               statement.bindString(8, entity.getLastNamePronunciation());
            }

            if (entity.getNameTitle() == null) {
               statement.bindNull(9);
            } else {
               statement.bindString(9, entity.getNameTitle());
            }

            if (entity.getCompany() == null) {
               statement.bindNull(10);
            } else {
               statement.bindString(10, entity.getCompany());
            }

            if (entity.getDepartment() == null) {
               statement.bindNull(11);
            } else {
               statement.bindString(11, entity.getDepartment());
            }

            if (entity.getJobTitle() == null) {
               statement.bindNull(12);
            } else {
               statement.bindString(12, entity.getJobTitle());
            }

            if (entity.getEmployeeType() == null) {
               statement.bindNull(13);
            } else {
               statement.bindString(13, entity.getEmployeeType());
            }

            if (entity.getFaculty() == null) {
               statement.bindNull(14);
            } else {
               statement.bindString(14, entity.getFaculty());
            }

            if (entity.getStudentProgram() == null) {
               statement.bindNull(15);
            } else {
               statement.bindString(15, entity.getStudentProgram());
            }

            if (entity.getStudentYear() == null) {
               statement.bindNull(16);
            } else {
               statement.bindString(16, entity.getStudentYear());
            }

            if (entity.getStudentLevel() == null) {
               statement.bindNull(17);
            } else {
               statement.bindString(17, entity.getStudentLevel());
            }

            if (entity.getPhoneNumber() == null) {
               statement.bindNull(18);
            } else {
               statement.bindString(18, entity.getPhoneNumber());
            }

            if (entity.getMobileNumber() == null) {
               statement.bindNull(19);
            } else {
               statement.bindString(19, entity.getMobileNumber());
            }

            if (entity.getOtherNumber() == null) {
               statement.bindNull(20);
            } else {
               statement.bindString(20, entity.getOtherNumber());
            }

            if (entity.getSmsNumber() == null) {
               statement.bindNull(21);
            } else {
               statement.bindString(21, entity.getSmsNumber());
            }

            if (entity.getFax() == null) {
               statement.bindNull(22);
            } else {
               statement.bindString(22, entity.getFax());
            }

            if (entity.getEmail() == null) {
               statement.bindNull(23);
            } else {
               statement.bindString(23, entity.getEmail());
            }

            if (entity.getLocation() == null) {
               statement.bindNull(24);
            } else {
               statement.bindString(24, entity.getLocation());
            }

            if (entity.getBuddy() == null) {
               statement.bindNull(25);
            } else {
               statement.bindString(25, entity.getBuddy());
            }

            if (entity.getRingType() == null) {
               statement.bindNull(26);
            } else {
               statement.bindString(26, entity.getRingType());
            }

            if (entity.getRecordType() == null) {
               statement.bindNull(27);
            } else {
               statement.bindString(27, entity.getRecordType());
            }

            if (entity.getRecordOwner() == null) {
               statement.bindNull(28);
            } else {
               statement.bindString(28, entity.getRecordOwner());
            }

            // Uses the same integer encoding for the flag and the same widening for the group as
            // the insert adapter, so rows written by insert and by update read back the same way.
            statement.bindLong(29, entity.getFavorite() ? 1L : 0L);
            statement.bindLong(30, (long)entity.getGroup());
            if (entity.getIndexFirst() == null) {
               statement.bindNull(31);
            } else {
               statement.bindString(31, entity.getIndexFirst());
            }

            if (entity.getIndexLast() == null) {
               statement.bindNull(32);
            } else {
               statement.bindString(32, entity.getIndexLast());
            }

            if (entity.getIndexFirstPronunciation() == null) {
               statement.bindNull(33);
            } else {
               statement.bindString(33, entity.getIndexFirstPronunciation());
            }

            if (entity.getIndexLastPronunciation() == null) {
               statement.bindNull(34);
            } else {
               statement.bindString(34, entity.getIndexLastPronunciation());
            }

            // Position 35 is the WHERE key, taken from getContactId just like position 1. With a
            // null id the condition becomes `id = NULL`, which matches no row, so the update does
            // nothing instead of failing.
            if (entity.getContactId() == null) {
               statement.bindNull(35);
            } else {
               statement.bindString(35, entity.getContactId());
            }

         }
      };
      // Holds the unconditional DELETE as a reusable compiled statement. Because it has no
      // parameters, the statement needs no binding between uses.
      this.deleteAllStatement = new SharedSQLiteStatement(__db) {
         @Override
         public String createQuery() {
            // There is no WHERE clause, so every row is removed, favorites included, whatever its
            // id.
            return "DELETE FROM contacts";
         }
      };
   }

   /**
    * The empty list means this DAO relies on no type converters. Every column is written with
    * bindString or bindLong and read with getString or getInt directly.
    */
   public static List<Class<?>> getRequiredConverters() {
      return Collections.emptyList();
   }

   /**
    * Bridge used by insertAllWithFavoriteAndQuery. It forwards to the interface default
    * ContactDao.DefaultImpls.insertAllWithFavoriteAndQuery, passing this DAO as the receiver and
    * passing the four arguments and the Continuation unchanged. Its parameters are the raw List
    * and Continuation types, which the withTransaction lambda passes as it gets them. It opens no
    * transaction itself, so calling it directly runs the default without one.
    */
   public final Object mergeContactsDefault(Context context, SupportSQLiteQuery argsQuery, List toInsertDatabase, List favoriteContacts, Continuation $completion) {
      return ContactDao.DefaultImpls.insertAllWithFavoriteAndQuery(this, context, argsQuery, toInsertDatabase, favoriteContacts, $completion);
   }

   /**
    * Clears the whole table through deleteAllStatement inside a transaction. The statement is
    * acquired before the transaction starts and released last, in the outer finally. So it goes
    * back to deleteAllStatement even if beginTransaction itself throws, and a later deleteAll can
    * acquire it again.
    */
   @Override
   public Object deleteAll(Continuation<? super Unit> $completion) {
      // Each write method hands its Callable to CoroutinesRoom.execute with true. Each read method hands
      // its Callable to CoroutinesRoom.execute with false and a CancellationSignal.
      return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
         @Override
         public Unit call() throws Exception {
            // acquire returns the compiled statement held by deleteAllStatement, compiling it on
            // the first use. It stays checked out until the release below.
            SupportSQLiteStatement stmt = deleteAllStatement.acquire();

            // This is assigned only on the success path. If executeUpdateDelete throws, the
            // exception leaves call before the return at the end is reached, so this value is
            // never read unassigned.
            Unit kotlin$unit;
            try {
               __db.beginTransaction();
               try {
                  // Returns the number of rows removed, which is discarded. On an empty table this
                  // deletes 0 rows, and the transaction still commits normally.
                  stmt.executeUpdateDelete();
                  // __db.setTransactionSuccessful() is reached only when stmt.executeUpdateDelete() returns normally. An exception skips it
                  // and goes straight to __db.endTransaction() in the inner finally.
                  __db.setTransactionSuccessful();
                  kotlin$unit = Unit.INSTANCE;
               } finally {
                  // Commits if the transaction was marked successful and rolls it back otherwise,
                  // so a failed delete leaves every row in place.
                  __db.endTransaction();
               }
            } finally {
               // Runs after the inner finally has already ended the transaction, and gives the
               // statement back to deleteAllStatement.
               deleteAllStatement.release(stmt);
            }

            return kotlin$unit;
         }
      }, $completion);
   }

   /**
    * Returns every row whose imUser is not NULL, in the order the cursor gives them. A row whose
    * imUser is an empty string is still included, because IS NOT NULL excludes only SQL NULL. When
    * no row qualifies the result is an empty list, never null.
    */
   @Override
   public Object getContactsWithImUser(Continuation<? super List<? extends PhonebookContact>> $completion) {
      // acquire takes a query object from Room's pool, sized for 0 arguments. The Callable's
      // finally block releases it once the rows are read, so nothing may use _statement after that
      // point.
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM contacts WHERE imUser IS NOT NULL", 0);
      // Created before the Callable and handed to CoroutinesRoom.execute together with false.
      // false marks this as a read that needs no transaction.
      final CancellationSignal cancellationSignal = DBUtil.createCancellationSignal();
      return CoroutinesRoom.execute(this.__db, false, cancellationSignal, new Callable<List<? extends PhonebookContact>>() {
         @Override
         public List<? extends PhonebookContact> call() throws Exception {
            // The false argument tells DBUtil not to copy the cursor before returning it, so rows
            // are read straight from the database cursor.
            Cursor _cursor = DBUtil.query(__db, _statement, false, (CancellationSignal)null);

            List<PhonebookContact> _result;
            try {
               // Column positions are looked up by name once, before the loop, and reused for
               // every row. getColumnIndexOrThrow throws when a name is absent. With SELECT * all
               // table columns are present, so this only fails if a column named here is missing
               // from the table, and then every call of the method fails.
               int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
               int _cursorIndexOfImUser = CursorUtil.getColumnIndexOrThrow(_cursor, "imUser");
               int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
               int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
               int _cursorIndexOfOtherName = CursorUtil.getColumnIndexOrThrow(_cursor, "otherName");
               int _cursorIndexOfFullName = CursorUtil.getColumnIndexOrThrow(_cursor, "fullName");
               int _cursorIndexOfFirstNamePronunciation = CursorUtil.getColumnIndexOrThrow(_cursor, "firstNamePronunciation");
               int _cursorIndexOfLastNamePronunciation = CursorUtil.getColumnIndexOrThrow(_cursor, "lastNamePronunciation");
               int _cursorIndexOfNameTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "nameTitle");
               int _cursorIndexOfCompany = CursorUtil.getColumnIndexOrThrow(_cursor, "company");
               int _cursorIndexOfDepartment = CursorUtil.getColumnIndexOrThrow(_cursor, "department");
               int _cursorIndexOfJobTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "jobTitle");
               int _cursorIndexOfEmployeeType = CursorUtil.getColumnIndexOrThrow(_cursor, "employeeType");
               int _cursorIndexOfFaculty = CursorUtil.getColumnIndexOrThrow(_cursor, "faculty");
               int _cursorIndexOfStudentProgram = CursorUtil.getColumnIndexOrThrow(_cursor, "studentProgram");
               int _cursorIndexOfStudentYear = CursorUtil.getColumnIndexOrThrow(_cursor, "studentYear");
               int _cursorIndexOfStudentLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "studentLevel");
               int _cursorIndexOfPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "phoneNumber");
               int _cursorIndexOfMobileNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "mobileNumber");
               int _cursorIndexOfOtherNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "otherNumber");
               int _cursorIndexOfSmsNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "smsNumber");
               int _cursorIndexOfFax = CursorUtil.getColumnIndexOrThrow(_cursor, "fax");
               int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
               int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
               int _cursorIndexOfBuddy = CursorUtil.getColumnIndexOrThrow(_cursor, "buddy");
               int _cursorIndexOfRingType = CursorUtil.getColumnIndexOrThrow(_cursor, "ringType");
               int _cursorIndexOfRecordType = CursorUtil.getColumnIndexOrThrow(_cursor, "recordType");
               int _cursorIndexOfRecordOwner = CursorUtil.getColumnIndexOrThrow(_cursor, "recordOwner");
               int _cursorIndexOfIsFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "isFavorite");
               int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
               int _cursorIndexOfIndexFirst = CursorUtil.getColumnIndexOrThrow(_cursor, "indexFirst");
               int _cursorIndexOfIndexLast = CursorUtil.getColumnIndexOrThrow(_cursor, "indexLast");
               int _cursorIndexOfIndexFirstPronunciation = CursorUtil.getColumnIndexOrThrow(_cursor, "indexFirstPronunciation");
               int _cursorIndexOfIndexLastPronunciation = CursorUtil.getColumnIndexOrThrow(_cursor, "indexLastPronunciation");
               // getCount gives the exact number of rows. For example, 120 matching contacts give
               // a list of capacity 120, so the list never grows while the loop fills it.
               _result = new ArrayList<PhonebookContact>(_cursor.getCount());

               // The cursor starts before the first row, so moveToNext both moves forward and
               // tests for the end. With zero matches the loop body never runs, and the empty list
               // is returned.
               while(_cursor.moveToNext()) {
                  String _tmpId;
                  // The explicit isNull test turns a NULL column into a Java null without
                  // depending on what getString returns for NULL. Every String column below
                  // repeats the same pattern.
                  if (_cursor.isNull(_cursorIndexOfId)) {
                     _tmpId = null;
                  } else {
                     _tmpId = _cursor.getString(_cursorIndexOfId);
                  }

                  String _tmpImUser;
                  if (_cursor.isNull(_cursorIndexOfImUser)) {
                     _tmpImUser = null;
                  } else {
                     _tmpImUser = _cursor.getString(_cursorIndexOfImUser);
                  }

                  String _tmpFirstName;
                  if (_cursor.isNull(_cursorIndexOfFirstName)) {
                     _tmpFirstName = null;
                  } else {
                     _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
                  }

                  String _tmpLastName;
                  if (_cursor.isNull(_cursorIndexOfLastName)) {
                     _tmpLastName = null;
                  } else {
                     _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
                  }

                  String _tmpOtherName;
                  if (_cursor.isNull(_cursorIndexOfOtherName)) {
                     _tmpOtherName = null;
                  } else {
                     _tmpOtherName = _cursor.getString(_cursorIndexOfOtherName);
                  }

                  String _tmpFullName;
                  if (_cursor.isNull(_cursorIndexOfFullName)) {
                     _tmpFullName = null;
                  } else {
                     _tmpFullName = _cursor.getString(_cursorIndexOfFullName);
                  }

                  String _tmpFirstNamePronunciation;
                  if (_cursor.isNull(_cursorIndexOfFirstNamePronunciation)) {
                     _tmpFirstNamePronunciation = null;
                  } else {
                     _tmpFirstNamePronunciation = _cursor.getString(_cursorIndexOfFirstNamePronunciation);
                  }

                  String _tmpLastNamePronunciation;
                  if (_cursor.isNull(_cursorIndexOfLastNamePronunciation)) {
                     _tmpLastNamePronunciation = null;
                  } else {
                     _tmpLastNamePronunciation = _cursor.getString(_cursorIndexOfLastNamePronunciation);
                  }

                  String _tmpNameTitle;
                  if (_cursor.isNull(_cursorIndexOfNameTitle)) {
                     _tmpNameTitle = null;
                  } else {
                     _tmpNameTitle = _cursor.getString(_cursorIndexOfNameTitle);
                  }

                  String _tmpCompany;
                  if (_cursor.isNull(_cursorIndexOfCompany)) {
                     _tmpCompany = null;
                  } else {
                     _tmpCompany = _cursor.getString(_cursorIndexOfCompany);
                  }

                  String _tmpDepartment;
                  if (_cursor.isNull(_cursorIndexOfDepartment)) {
                     _tmpDepartment = null;
                  } else {
                     _tmpDepartment = _cursor.getString(_cursorIndexOfDepartment);
                  }

                  String _tmpJobTitle;
                  if (_cursor.isNull(_cursorIndexOfJobTitle)) {
                     _tmpJobTitle = null;
                  } else {
                     _tmpJobTitle = _cursor.getString(_cursorIndexOfJobTitle);
                  }

                  String _tmpEmployeeType;
                  if (_cursor.isNull(_cursorIndexOfEmployeeType)) {
                     _tmpEmployeeType = null;
                  } else {
                     _tmpEmployeeType = _cursor.getString(_cursorIndexOfEmployeeType);
                  }

                  String _tmpFaculty;
                  if (_cursor.isNull(_cursorIndexOfFaculty)) {
                     _tmpFaculty = null;
                  } else {
                     _tmpFaculty = _cursor.getString(_cursorIndexOfFaculty);
                  }

                  String _tmpStudentProgram;
                  if (_cursor.isNull(_cursorIndexOfStudentProgram)) {
                     _tmpStudentProgram = null;
                  } else {
                     _tmpStudentProgram = _cursor.getString(_cursorIndexOfStudentProgram);
                  }

                  String _tmpStudentYear;
                  if (_cursor.isNull(_cursorIndexOfStudentYear)) {
                     _tmpStudentYear = null;
                  } else {
                     _tmpStudentYear = _cursor.getString(_cursorIndexOfStudentYear);
                  }

                  String _tmpStudentLevel;
                  if (_cursor.isNull(_cursorIndexOfStudentLevel)) {
                     _tmpStudentLevel = null;
                  } else {
                     _tmpStudentLevel = _cursor.getString(_cursorIndexOfStudentLevel);
                  }

                  String _tmpPhoneNumber;
                  if (_cursor.isNull(_cursorIndexOfPhoneNumber)) {
                     _tmpPhoneNumber = null;
                  } else {
                     _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
                  }

                  String _tmpMobileNumber;
                  if (_cursor.isNull(_cursorIndexOfMobileNumber)) {
                     _tmpMobileNumber = null;
                  } else {
                     _tmpMobileNumber = _cursor.getString(_cursorIndexOfMobileNumber);
                  }

                  String _tmpOtherNumber;
                  if (_cursor.isNull(_cursorIndexOfOtherNumber)) {
                     _tmpOtherNumber = null;
                  } else {
                     _tmpOtherNumber = _cursor.getString(_cursorIndexOfOtherNumber);
                  }

                  String _tmpSmsNumber;
                  if (_cursor.isNull(_cursorIndexOfSmsNumber)) {
                     _tmpSmsNumber = null;
                  } else {
                     _tmpSmsNumber = _cursor.getString(_cursorIndexOfSmsNumber);
                  }

                  String _tmpFax;
                  if (_cursor.isNull(_cursorIndexOfFax)) {
                     _tmpFax = null;
                  } else {
                     _tmpFax = _cursor.getString(_cursorIndexOfFax);
                  }

                  String _tmpEmail;
                  if (_cursor.isNull(_cursorIndexOfEmail)) {
                     _tmpEmail = null;
                  } else {
                     _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
                  }

                  String _tmpLocation;
                  if (_cursor.isNull(_cursorIndexOfLocation)) {
                     _tmpLocation = null;
                  } else {
                     _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
                  }

                  String _tmpBuddy;
                  if (_cursor.isNull(_cursorIndexOfBuddy)) {
                     _tmpBuddy = null;
                  } else {
                     _tmpBuddy = _cursor.getString(_cursorIndexOfBuddy);
                  }

                  String _tmpRingType;
                  if (_cursor.isNull(_cursorIndexOfRingType)) {
                     _tmpRingType = null;
                  } else {
                     _tmpRingType = _cursor.getString(_cursorIndexOfRingType);
                  }

                  String _tmpRecordType;
                  if (_cursor.isNull(_cursorIndexOfRecordType)) {
                     _tmpRecordType = null;
                  } else {
                     _tmpRecordType = _cursor.getString(_cursorIndexOfRecordType);
                  }

                  String _tmpRecordOwner;
                  if (_cursor.isNull(_cursorIndexOfRecordOwner)) {
                     _tmpRecordOwner = null;
                  } else {
                     _tmpRecordOwner = _cursor.getString(_cursorIndexOfRecordOwner);
                  }

                  boolean _tmpIsFavorite;
                  // Any non-zero integer counts as a favorite: 0 gives false, 1 gives true, and a
                  // stored 2 would also give true. This column has no isNull test, unlike the
                  // String columns.
                  if (_cursor.getInt(_cursorIndexOfIsFavorite) != 0) {
                     _tmpIsFavorite = true;
                  } else {
                     _tmpIsFavorite = false;
                  }

                  // Read with getInt and no isNull test. The local is a primitive int, so this
                  // field always has a numeric value and is never null.
                  int _tmpGroupId = _cursor.getInt(_cursorIndexOfGroupId);
                  String _tmpIndexFirst;
                  if (_cursor.isNull(_cursorIndexOfIndexFirst)) {
                     _tmpIndexFirst = null;
                  } else {
                     _tmpIndexFirst = _cursor.getString(_cursorIndexOfIndexFirst);
                  }

                  String _tmpIndexLast;
                  if (_cursor.isNull(_cursorIndexOfIndexLast)) {
                     _tmpIndexLast = null;
                  } else {
                     _tmpIndexLast = _cursor.getString(_cursorIndexOfIndexLast);
                  }

                  String _tmpIndexFirstPronunciation;
                  if (_cursor.isNull(_cursorIndexOfIndexFirstPronunciation)) {
                     _tmpIndexFirstPronunciation = null;
                  } else {
                     _tmpIndexFirstPronunciation = _cursor.getString(_cursorIndexOfIndexFirstPronunciation);
                  }

                  String _tmpIndexLastPronunciation;
                  if (_cursor.isNull(_cursorIndexOfIndexLastPronunciation)) {
                     _tmpIndexLastPronunciation = null;
                  } else {
                     _tmpIndexLastPronunciation = _cursor.getString(_cursorIndexOfIndexLastPronunciation);
                  }

                  // The argument order must match the PhonebookContact constructor. The same 34-value
                  // order is repeated in every reader in this class, so changing the constructor
                  // means changing all of them.
                  PhonebookContact _item = new PhonebookContact(_tmpId, _tmpImUser, _tmpFirstName, _tmpLastName, _tmpOtherName, _tmpFullName, _tmpFirstNamePronunciation, _tmpLastNamePronunciation, _tmpNameTitle, _tmpCompany, _tmpDepartment, _tmpJobTitle, _tmpEmployeeType, _tmpFaculty, _tmpStudentProgram, _tmpStudentYear, _tmpStudentLevel, _tmpPhoneNumber, _tmpMobileNumber, _tmpOtherNumber, _tmpSmsNumber, _tmpFax, _tmpEmail, _tmpLocation, _tmpBuddy, _tmpRingType, _tmpRecordType, _tmpRecordOwner, _tmpIsFavorite, _tmpGroupId, _tmpIndexFirst, _tmpIndexLast, _tmpIndexFirstPronunciation, _tmpIndexLastPronunciation);
                  // Rows are added in cursor order. The SQL has no ORDER BY, so that order is
                  // whatever SQLite produces and should not be relied on.
                  _result.add(_item);
               }
            } finally {
               // Both steps run even when a column lookup or the constructor throws: the cursor is
               // closed and the pooled query object goes back to Room. release has to come after
               // the last use of _statement, which is the query above.
               _cursor.close();
               _statement.release();
            }

            // Returned after the finally block. By then the cursor is closed, but the list holds
            // plain objects that no longer depend on it.
            return _result;
         }
      }, $completion);
   }

   /**
    * Counts contacts whose id is not NULL. count(id) skips rows with a NULL id, so the result can
    * be lower than the table's total row count.
    */
   @Override
   public Object getCount(Continuation<? super Integer> $completion) {
      // An aggregate without GROUP BY returns exactly one row even on an empty table, so an empty
      // table gives 0 here, not null.
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT count(id) FROM contacts", 0);
      final CancellationSignal cancellationSignal = DBUtil.createCancellationSignal();
      return CoroutinesRoom.execute(this.__db, false, cancellationSignal, new Callable<Integer>() {
         @Override
         public Integer call() throws Exception {
            Cursor _cursor = DBUtil.query(__db, _statement, false, (CancellationSignal)null);

            try {
               Integer _result;
               // Both guards must pass before the value is read: moveToFirst fails only when the
               // cursor has no row, and isNull(0) catches a NULL result. If either guard fails,
               // the Integer result is null.
               if (_cursor.moveToFirst() && !_cursor.isNull(0)) {
                  // The int from getInt is boxed into the Integer result. For example, three rows
                  // with non-NULL ids give 3.
                  _result = _cursor.getInt(0);
               } else {
                  _result = null;
               }

               return _result;
            } finally {
               _cursor.close();
               _statement.release();
            }
         }
      }, $completion);
   }

   /**
    * Runs a query supplied by the caller, so its SQL, arguments and projection are not fixed here.
    * Each row is mapped through readContact, which accepts a projection that leaves out columns,
    * so the result may hold partly filled contacts.
    */
   @Override
   public Object queryContacts(final SupportSQLiteQuery queryArgs, Continuation<? super List<? extends PhonebookContact>> $completion) {
      // No RoomSQLiteQuery is acquired in this method, so there is nothing to release. queryArgs
      // belongs to the caller, and only the cursor is closed here.
      final CancellationSignal cancellationSignal = DBUtil.createCancellationSignal();
      return CoroutinesRoom.execute(this.__db, false, cancellationSignal, new Callable<List<? extends PhonebookContact>>() {
         @Override
         public List<? extends PhonebookContact> call() throws Exception {
            // DBUtil.query accepts any SupportSQLiteQuery. Which columns the cursor has depends
            // entirely on the caller's SQL.
            Cursor receiver = DBUtil.query(__db, queryArgs, false, (CancellationSignal)null);

            List<PhonebookContact> _result;
            try {
               // Sized from the row count; the loop then walks the cursor from before the first
               // row to past the last.
               _result = new ArrayList<PhonebookContact>(receiver.getCount());
               while (receiver.moveToNext()) {
                  // readContact reads only the current row and never moves the cursor, so
                  // moveToNext in the loop condition alone drives the iteration.
                  _result.add(readContact(receiver));
               }
            } finally {
               // Only the cursor is closed. queryArgs is not released, and the caller can keep
               // using it after this returns.
               receiver.close();
            }

            return _result;
         }
      }, $completion);
   }

   // Both numbers are matched against every number column with '+', '(', ')', spaces and dashes stripped.
   @Override
   public Object getContactByKeys(final String phoneNumberCleaned, final String internationalPhoneNumberCleaned, Continuation<? super PhonebookContact> $completion) {
      // Nested REPLACE calls strip the five characters from each of the four number columns before
      // the comparison with the two arguments. For example, a stored smsNumber of '+1 (555)
      // 010-2030' becomes '15550102030' and matches when either argument equals '15550102030'. The
      // arguments themselves are not stripped, so an argument that still contains '+', a space or
      // a dash can never equal a stripped value.
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM contacts WHERE REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(smsNumber,'+',''),'(',''),')',''),' ',''),'-','') IN (?, ?) OR REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(phoneNumber,'+',''),'(',''),')',''),' ',''),'-','') IN (?, ?) OR REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(mobileNumber,'+',''),'(',''),')',''),' ',''),'-','') IN (?, ?) OR REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(otherNumber,'+',''),'(',''),')',''),' ',''),'-','') IN (?, ?)", 8);
      // _argIndex walks the eight placeholders in order. Slots 1, 3, 5 and 7 get
      // phoneNumberCleaned, and slots 2, 4, 6 and 8 get internationalPhoneNumberCleaned, one pair
      // for each IN list.
      int _argIndex = 1;
      // Slot 1 is the first value in the smsNumber IN list. A null argument binds NULL, and `x IN
      // (NULL, y)` can be true only through y. So one null argument still allows a match on the
      // other number, while two nulls match nothing and the method returns null.
      if (phoneNumberCleaned == null) {
         _statement.bindNull(_argIndex);
      } else {
         _statement.bindString(_argIndex, phoneNumberCleaned);
      }

      ++_argIndex;
      if (internationalPhoneNumberCleaned == null) {
         _statement.bindNull(_argIndex);
      } else {
         _statement.bindString(_argIndex, internationalPhoneNumberCleaned);
      }

      ++_argIndex;
      // Slots 3 and 4 form the phoneNumber IN list. They repeat the same two values because each
      // placeholder needs its own binding.
      if (phoneNumberCleaned == null) {
         _statement.bindNull(_argIndex);
      } else {
         _statement.bindString(_argIndex, phoneNumberCleaned);
      }

      ++_argIndex;
      if (internationalPhoneNumberCleaned == null) {
         _statement.bindNull(_argIndex);
      } else {
         _statement.bindString(_argIndex, internationalPhoneNumberCleaned);
      }

      ++_argIndex;
      // Slots 5 and 6 form the mobileNumber IN list, again with the plain number first and the
      // international form second.
      if (phoneNumberCleaned == null) {
         _statement.bindNull(_argIndex);
      } else {
         _statement.bindString(_argIndex, phoneNumberCleaned);
      }

      ++_argIndex;
      if (internationalPhoneNumberCleaned == null) {
         _statement.bindNull(_argIndex);
      } else {
         _statement.bindString(_argIndex, internationalPhoneNumberCleaned);
      }

      ++_argIndex;
      // Slots 7 and 8 form the otherNumber IN list, the last one. The count of 8 given to acquire
      // must equal the number of placeholders bound here.
      if (phoneNumberCleaned == null) {
         _statement.bindNull(_argIndex);
      } else {
         _statement.bindString(_argIndex, phoneNumberCleaned);
      }

      ++_argIndex;
      if (internationalPhoneNumberCleaned == null) {
         _statement.bindNull(_argIndex);
      } else {
         _statement.bindString(_argIndex, internationalPhoneNumberCleaned);
      }

      // The binding of all eight slots above is finished before the query is handed to
      // CoroutinesRoom.execute. The Callable only reads.
      final CancellationSignal cancellationSignal = DBUtil.createCancellationSignal();
      return CoroutinesRoom.execute(this.__db, false, cancellationSignal, new Callable<PhonebookContact>() {
         @Override
         public PhonebookContact call() throws Exception {
            // Runs the fully bound statement. The four OR-ed conditions mean a row matches if any
            // one of its number columns matches either argument.
            Cursor _cursor = DBUtil.query(__db, _statement, false, (CancellationSignal)null);

            PhonebookContact _result;
            try {
               // Columns are looked up by name, as in the list readers. A missing column throws
               // before any row is read.
               int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
               int _cursorIndexOfImUser = CursorUtil.getColumnIndexOrThrow(_cursor, "imUser");
               int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
               int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
               int _cursorIndexOfOtherName = CursorUtil.getColumnIndexOrThrow(_cursor, "otherName");
               int _cursorIndexOfFullName = CursorUtil.getColumnIndexOrThrow(_cursor, "fullName");
               int _cursorIndexOfFirstNamePronunciation = CursorUtil.getColumnIndexOrThrow(_cursor, "firstNamePronunciation");
               int _cursorIndexOfLastNamePronunciation = CursorUtil.getColumnIndexOrThrow(_cursor, "lastNamePronunciation");
               int _cursorIndexOfNameTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "nameTitle");
               int _cursorIndexOfCompany = CursorUtil.getColumnIndexOrThrow(_cursor, "company");
               int _cursorIndexOfDepartment = CursorUtil.getColumnIndexOrThrow(_cursor, "department");
               int _cursorIndexOfJobTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "jobTitle");
               int _cursorIndexOfEmployeeType = CursorUtil.getColumnIndexOrThrow(_cursor, "employeeType");
               int _cursorIndexOfFaculty = CursorUtil.getColumnIndexOrThrow(_cursor, "faculty");
               int _cursorIndexOfStudentProgram = CursorUtil.getColumnIndexOrThrow(_cursor, "studentProgram");
               int _cursorIndexOfStudentYear = CursorUtil.getColumnIndexOrThrow(_cursor, "studentYear");
               int _cursorIndexOfStudentLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "studentLevel");
               int _cursorIndexOfPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "phoneNumber");
               int _cursorIndexOfMobileNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "mobileNumber");
               int _cursorIndexOfOtherNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "otherNumber");
               int _cursorIndexOfSmsNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "smsNumber");
               int _cursorIndexOfFax = CursorUtil.getColumnIndexOrThrow(_cursor, "fax");
               int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
               int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
               int _cursorIndexOfBuddy = CursorUtil.getColumnIndexOrThrow(_cursor, "buddy");
               int _cursorIndexOfRingType = CursorUtil.getColumnIndexOrThrow(_cursor, "ringType");
               int _cursorIndexOfRecordType = CursorUtil.getColumnIndexOrThrow(_cursor, "recordType");
               int _cursorIndexOfRecordOwner = CursorUtil.getColumnIndexOrThrow(_cursor, "recordOwner");
               int _cursorIndexOfIsFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "isFavorite");
               int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
               int _cursorIndexOfIndexFirst = CursorUtil.getColumnIndexOrThrow(_cursor, "indexFirst");
               int _cursorIndexOfIndexLast = CursorUtil.getColumnIndexOrThrow(_cursor, "indexLast");
               int _cursorIndexOfIndexFirstPronunciation = CursorUtil.getColumnIndexOrThrow(_cursor, "indexFirstPronunciation");
               int _cursorIndexOfIndexLastPronunciation = CursorUtil.getColumnIndexOrThrow(_cursor, "indexLastPronunciation");
               // Only the first matching row is mapped, even when several contacts share a number.
               // With no ORDER BY in the SQL, which of them comes first is not fixed.
               if (_cursor.moveToFirst()) {
                  String _tmpId;
                  if (_cursor.isNull(_cursorIndexOfId)) {
                     _tmpId = null;
                  } else {
                     _tmpId = _cursor.getString(_cursorIndexOfId);
                  }

                  String _tmpImUser;
                  if (_cursor.isNull(_cursorIndexOfImUser)) {
                     _tmpImUser = null;
                  } else {
                     _tmpImUser = _cursor.getString(_cursorIndexOfImUser);
                  }

                  String _tmpFirstName;
                  if (_cursor.isNull(_cursorIndexOfFirstName)) {
                     _tmpFirstName = null;
                  } else {
                     _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
                  }

                  String _tmpLastName;
                  if (_cursor.isNull(_cursorIndexOfLastName)) {
                     _tmpLastName = null;
                  } else {
                     _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
                  }

                  String _tmpOtherName;
                  if (_cursor.isNull(_cursorIndexOfOtherName)) {
                     _tmpOtherName = null;
                  } else {
                     _tmpOtherName = _cursor.getString(_cursorIndexOfOtherName);
                  }

                  String _tmpFullName;
                  if (_cursor.isNull(_cursorIndexOfFullName)) {
                     _tmpFullName = null;
                  } else {
                     _tmpFullName = _cursor.getString(_cursorIndexOfFullName);
                  }

                  String _tmpFirstNamePronunciation;
                  if (_cursor.isNull(_cursorIndexOfFirstNamePronunciation)) {
                     _tmpFirstNamePronunciation = null;
                  } else {
                     _tmpFirstNamePronunciation = _cursor.getString(_cursorIndexOfFirstNamePronunciation);
                  }

                  String _tmpLastNamePronunciation;
                  if (_cursor.isNull(_cursorIndexOfLastNamePronunciation)) {
                     _tmpLastNamePronunciation = null;
                  } else {
                     _tmpLastNamePronunciation = _cursor.getString(_cursorIndexOfLastNamePronunciation);
                  }

                  String _tmpNameTitle;
                  if (_cursor.isNull(_cursorIndexOfNameTitle)) {
                     _tmpNameTitle = null;
                  } else {
                     _tmpNameTitle = _cursor.getString(_cursorIndexOfNameTitle);
                  }

                  String _tmpCompany;
                  if (_cursor.isNull(_cursorIndexOfCompany)) {
                     _tmpCompany = null;
                  } else {
                     _tmpCompany = _cursor.getString(_cursorIndexOfCompany);
                  }

                  String _tmpDepartment;
                  if (_cursor.isNull(_cursorIndexOfDepartment)) {
                     _tmpDepartment = null;
                  } else {
                     _tmpDepartment = _cursor.getString(_cursorIndexOfDepartment);
                  }

                  String _tmpJobTitle;
                  if (_cursor.isNull(_cursorIndexOfJobTitle)) {
                     _tmpJobTitle = null;
                  } else {
                     _tmpJobTitle = _cursor.getString(_cursorIndexOfJobTitle);
                  }

                  String _tmpEmployeeType;
                  if (_cursor.isNull(_cursorIndexOfEmployeeType)) {
                     _tmpEmployeeType = null;
                  } else {
                     _tmpEmployeeType = _cursor.getString(_cursorIndexOfEmployeeType);
                  }

                  String _tmpFaculty;
                  if (_cursor.isNull(_cursorIndexOfFaculty)) {
                     _tmpFaculty = null;
                  } else {
                     _tmpFaculty = _cursor.getString(_cursorIndexOfFaculty);
                  }

                  String _tmpStudentProgram;
                  if (_cursor.isNull(_cursorIndexOfStudentProgram)) {
                     _tmpStudentProgram = null;
                  } else {
                     _tmpStudentProgram = _cursor.getString(_cursorIndexOfStudentProgram);
                  }

                  String _tmpStudentYear;
                  if (_cursor.isNull(_cursorIndexOfStudentYear)) {
                     _tmpStudentYear = null;
                  } else {
                     _tmpStudentYear = _cursor.getString(_cursorIndexOfStudentYear);
                  }

                  String _tmpStudentLevel;
                  if (_cursor.isNull(_cursorIndexOfStudentLevel)) {
                     _tmpStudentLevel = null;
                  } else {
                     _tmpStudentLevel = _cursor.getString(_cursorIndexOfStudentLevel);
                  }

                  String _tmpPhoneNumber;
                  if (_cursor.isNull(_cursorIndexOfPhoneNumber)) {
                     _tmpPhoneNumber = null;
                  } else {
                     _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
                  }

                  String _tmpMobileNumber;
                  if (_cursor.isNull(_cursorIndexOfMobileNumber)) {
                     _tmpMobileNumber = null;
                  } else {
                     _tmpMobileNumber = _cursor.getString(_cursorIndexOfMobileNumber);
                  }

                  String _tmpOtherNumber;
                  if (_cursor.isNull(_cursorIndexOfOtherNumber)) {
                     _tmpOtherNumber = null;
                  } else {
                     _tmpOtherNumber = _cursor.getString(_cursorIndexOfOtherNumber);
                  }

                  String _tmpSmsNumber;
                  if (_cursor.isNull(_cursorIndexOfSmsNumber)) {
                     _tmpSmsNumber = null;
                  } else {
                     _tmpSmsNumber = _cursor.getString(_cursorIndexOfSmsNumber);
                  }

                  String _tmpFax;
                  if (_cursor.isNull(_cursorIndexOfFax)) {
                     _tmpFax = null;
                  } else {
                     _tmpFax = _cursor.getString(_cursorIndexOfFax);
                  }

                  String _tmpEmail;
                  if (_cursor.isNull(_cursorIndexOfEmail)) {
                     _tmpEmail = null;
                  } else {
                     _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
                  }

                  String _tmpLocation;
                  if (_cursor.isNull(_cursorIndexOfLocation)) {
                     _tmpLocation = null;
                  } else {
                     _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
                  }

                  String _tmpBuddy;
                  if (_cursor.isNull(_cursorIndexOfBuddy)) {
                     _tmpBuddy = null;
                  } else {
                     _tmpBuddy = _cursor.getString(_cursorIndexOfBuddy);
                  }

                  String _tmpRingType;
                  if (_cursor.isNull(_cursorIndexOfRingType)) {
                     _tmpRingType = null;
                  } else {
                     _tmpRingType = _cursor.getString(_cursorIndexOfRingType);
                  }

                  String _tmpRecordType;
                  if (_cursor.isNull(_cursorIndexOfRecordType)) {
                     _tmpRecordType = null;
                  } else {
                     _tmpRecordType = _cursor.getString(_cursorIndexOfRecordType);
                  }

                  String _tmpRecordOwner;
                  if (_cursor.isNull(_cursorIndexOfRecordOwner)) {
                     _tmpRecordOwner = null;
                  } else {
                     _tmpRecordOwner = _cursor.getString(_cursorIndexOfRecordOwner);
                  }

                  // The same non-zero test as the list readers, so a flag written by either
                  // adapter reads back as it was stored.
                  boolean _tmpIsFavorite;
                  if (_cursor.getInt(_cursorIndexOfIsFavorite) != 0) {
                     _tmpIsFavorite = true;
                  } else {
                     _tmpIsFavorite = false;
                  }

                  // The group id is read with getInt and no null test, as in every reader that
                  // uses getColumnIndexOrThrow.
                  int _tmpGroupId = _cursor.getInt(_cursorIndexOfGroupId);
                  String _tmpIndexFirst;
                  if (_cursor.isNull(_cursorIndexOfIndexFirst)) {
                     _tmpIndexFirst = null;
                  } else {
                     _tmpIndexFirst = _cursor.getString(_cursorIndexOfIndexFirst);
                  }

                  String _tmpIndexLast;
                  if (_cursor.isNull(_cursorIndexOfIndexLast)) {
                     _tmpIndexLast = null;
                  } else {
                     _tmpIndexLast = _cursor.getString(_cursorIndexOfIndexLast);
                  }

                  String _tmpIndexFirstPronunciation;
                  if (_cursor.isNull(_cursorIndexOfIndexFirstPronunciation)) {
                     _tmpIndexFirstPronunciation = null;
                  } else {
                     _tmpIndexFirstPronunciation = _cursor.getString(_cursorIndexOfIndexFirstPronunciation);
                  }

                  String _tmpIndexLastPronunciation;
                  if (_cursor.isNull(_cursorIndexOfIndexLastPronunciation)) {
                     _tmpIndexLastPronunciation = null;
                  } else {
                     _tmpIndexLastPronunciation = _cursor.getString(_cursorIndexOfIndexLastPronunciation);
                  }

                  // Built only when moveToFirst succeeded, so _result is a mapped contact on this
                  // path and null on the other.
                  _result = new PhonebookContact(_tmpId, _tmpImUser, _tmpFirstName, _tmpLastName, _tmpOtherName, _tmpFullName, _tmpFirstNamePronunciation, _tmpLastNamePronunciation, _tmpNameTitle, _tmpCompany, _tmpDepartment, _tmpJobTitle, _tmpEmployeeType, _tmpFaculty, _tmpStudentProgram, _tmpStudentYear, _tmpStudentLevel, _tmpPhoneNumber, _tmpMobileNumber, _tmpOtherNumber, _tmpSmsNumber, _tmpFax, _tmpEmail, _tmpLocation, _tmpBuddy, _tmpRingType, _tmpRecordType, _tmpRecordOwner, _tmpIsFavorite, _tmpGroupId, _tmpIndexFirst, _tmpIndexLast, _tmpIndexFirstPronunciation, _tmpIndexLastPronunciation);
               } else {
                  // No row matched, so the result is null instead of an exception.
                  _result = null;
               }
            } finally {
               // The pooled statement, with its eight bindings, is released here after the cursor
               // is closed, whether or not a row was found.
               _cursor.close();
               _statement.release();
            }

            return _result;
         }
      }, $completion);
   }

   /**
    * Removes the row whose id equals the contact's id, through deleteAdapter. A contact with no
    * matching row, or with a null id, deletes nothing and raises no error.
    */
   @Override
   public Object deleteContact(final PhonebookContact contact, Continuation<? super Unit> $completion) {
      // Passing true makes CoroutinesRoom.execute run the Callable on the database's transaction
      // executor. The Callable still opens its own transaction around the delete.
      return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
         @Override
         public Unit call() throws Exception {
            // __db.endTransaction() in the finally always runs after this call, whether the delete succeeds or
            // throws.
            __db.beginTransaction();

            try {
               // handle binds the contact's id, executes the DELETE and returns the number of rows
               // removed. That number is ignored, so a caller cannot tell from this method whether
               // a row was actually removed.
               deleteAdapter.handle(contact);
               // This line is skipped when the preceding call throws. __db.endTransaction() in the finally runs
               // in both cases.
               __db.setTransactionSuccessful();
               return Unit.INSTANCE;
            } finally {
               __db.endTransaction();
            }
         }
      }, $completion);
   }

   /**
    * Inserts every element of contacts inside one transaction, so other connections see either
    * none or all of the rows that were accepted. The Unit result carries no count, so it does not
    * reveal how many rows were ignored.
    */
   @Override
   public Object insertAll(final PhonebookContact[] contacts, Continuation<? super Unit> $completion) {
      return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
         @Override
         public Unit call() throws Exception {
            // __db.setTransactionSuccessful() below is reached only if every insert in the array completes.
            __db.beginTransaction();

            // An empty array makes insert execute nothing. The transaction still commits and the
            // table is unchanged.
            try {
               // The whole array goes through one call, followed by a single __db.setTransactionSuccessful(). If any
               // element throws, __db.setTransactionSuccessful() is skipped for the entire batch. Contacts that collide
               // with existing rows are skipped by the OR IGNORE insert rather than raising an
               // error.
               insertAdapter.insert(contacts);
               __db.setTransactionSuccessful();
               return Unit.INSTANCE;
            } finally {
               __db.endTransaction();
            }
         }
      }, $completion);
   }

   /**
    * Runs ContactDao.DefaultImpls.insertAllAndQuery with this DAO inside a transaction opened by
    * RoomDatabaseKt.withTransaction and returns that call's result. args and toInsert are
    * forwarded unchanged.
    */
   @Override
   public Object insertAllAndQuery(final SupportSQLiteQuery args, final List<? extends PhonebookContact> toInsert, Continuation<? super List<? extends PhonebookContact>> $completion) {
      // Calls made on this DAO while the lambda runs take part in the transaction that
      // withTransaction opened. So they commit together when the lambda returns, and roll back
      // together if it throws.
      ContactDaoImpl dao = this;
      // The work is passed to RoomDatabaseKt.withTransaction as a lambda that calls replaceContactsDefault. That
      // method in turn runs the interface default ContactDao.DefaultImpls.insertAllAndQuery with
      // this DAO.
      return RoomDatabaseKt.withTransaction(this.__db, continuation -> dao.replaceContactsDefault(args, toInsert, continuation), $completion);
   }

   /**
    * Looks up one contact whose phoneNumber, mobileNumber, otherNumber, smsNumber or imUser
    * exactly equals the argument. Unlike getContactByKeys, nothing is stripped, so '+1 555' does
    * not match a stored '1555'. Returns null when no row matches.
    */
   @Override
   public Object getContactByLookupKey(final String phoneNumber, Continuation<? super PhonebookContact> $completion) {
      // Five placeholders, one for each compared column. The count of 5 given to acquire must
      // equal the number of slots bound below.
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM contacts WHERE phoneNumber=? OR mobileNumber=? OR otherNumber=? OR smsNumber=? OR imUser=?", 5);
      int _argIndex = 1;
      // All five slots get the same value. A null phoneNumber binds NULL to each, and `column =
      // NULL` is never true, so the lookup returns null even for rows whose columns are NULL.
      if (phoneNumber == null) {
         _statement.bindNull(_argIndex);
      } else {
         _statement.bindString(_argIndex, phoneNumber);
      }

      ++_argIndex;
      if (phoneNumber == null) {
         _statement.bindNull(_argIndex);
      } else {
         _statement.bindString(_argIndex, phoneNumber);
      }

      ++_argIndex;
      if (phoneNumber == null) {
         _statement.bindNull(_argIndex);
      } else {
         _statement.bindString(_argIndex, phoneNumber);
      }

      ++_argIndex;
      if (phoneNumber == null) {
         _statement.bindNull(_argIndex);
      } else {
         _statement.bindString(_argIndex, phoneNumber);
      }

      ++_argIndex;
      if (phoneNumber == null) {
         _statement.bindNull(_argIndex);
      } else {
         _statement.bindString(_argIndex, phoneNumber);
      }

      // The signal goes to CoroutinesRoom.execute along with false. The query itself runs later,
      // inside the Callable, after all five slots are bound.
      final CancellationSignal cancellationSignal = DBUtil.createCancellationSignal();
      return CoroutinesRoom.execute(this.__db, false, cancellationSignal, new Callable<PhonebookContact>() {
         @Override
         public PhonebookContact call() throws Exception {
            // The bound statement is read without copying. Its rows can come from any of the five
            // OR-ed conditions.
            Cursor _cursor = DBUtil.query(__db, _statement, false, (CancellationSignal)null);

            PhonebookContact _result;
            try {
               // Column positions are resolved by name before the first read. A missing column
               // throws here, and the finally block below still closes the cursor and releases the
               // statement.
               int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
               int _cursorIndexOfImUser = CursorUtil.getColumnIndexOrThrow(_cursor, "imUser");
               int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
               int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
               int _cursorIndexOfOtherName = CursorUtil.getColumnIndexOrThrow(_cursor, "otherName");
               int _cursorIndexOfFullName = CursorUtil.getColumnIndexOrThrow(_cursor, "fullName");
               int _cursorIndexOfFirstNamePronunciation = CursorUtil.getColumnIndexOrThrow(_cursor, "firstNamePronunciation");
               int _cursorIndexOfLastNamePronunciation = CursorUtil.getColumnIndexOrThrow(_cursor, "lastNamePronunciation");
               int _cursorIndexOfNameTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "nameTitle");
               int _cursorIndexOfCompany = CursorUtil.getColumnIndexOrThrow(_cursor, "company");
               int _cursorIndexOfDepartment = CursorUtil.getColumnIndexOrThrow(_cursor, "department");
               int _cursorIndexOfJobTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "jobTitle");
               int _cursorIndexOfEmployeeType = CursorUtil.getColumnIndexOrThrow(_cursor, "employeeType");
               int _cursorIndexOfFaculty = CursorUtil.getColumnIndexOrThrow(_cursor, "faculty");
               int _cursorIndexOfStudentProgram = CursorUtil.getColumnIndexOrThrow(_cursor, "studentProgram");
               int _cursorIndexOfStudentYear = CursorUtil.getColumnIndexOrThrow(_cursor, "studentYear");
               int _cursorIndexOfStudentLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "studentLevel");
               int _cursorIndexOfPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "phoneNumber");
               int _cursorIndexOfMobileNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "mobileNumber");
               int _cursorIndexOfOtherNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "otherNumber");
               int _cursorIndexOfSmsNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "smsNumber");
               int _cursorIndexOfFax = CursorUtil.getColumnIndexOrThrow(_cursor, "fax");
               int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
               int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
               int _cursorIndexOfBuddy = CursorUtil.getColumnIndexOrThrow(_cursor, "buddy");
               int _cursorIndexOfRingType = CursorUtil.getColumnIndexOrThrow(_cursor, "ringType");
               int _cursorIndexOfRecordType = CursorUtil.getColumnIndexOrThrow(_cursor, "recordType");
               int _cursorIndexOfRecordOwner = CursorUtil.getColumnIndexOrThrow(_cursor, "recordOwner");
               int _cursorIndexOfIsFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "isFavorite");
               int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
               int _cursorIndexOfIndexFirst = CursorUtil.getColumnIndexOrThrow(_cursor, "indexFirst");
               int _cursorIndexOfIndexLast = CursorUtil.getColumnIndexOrThrow(_cursor, "indexLast");
               int _cursorIndexOfIndexFirstPronunciation = CursorUtil.getColumnIndexOrThrow(_cursor, "indexFirstPronunciation");
               int _cursorIndexOfIndexLastPronunciation = CursorUtil.getColumnIndexOrThrow(_cursor, "indexLastPronunciation");
               // Stops at the first match. If a value appears both as one contact's phoneNumber
               // and as another contact's imUser, either contact may come back, because no ORDER
               // BY fixes the order.
               if (_cursor.moveToFirst()) {
                  String _tmpId;
                  if (_cursor.isNull(_cursorIndexOfId)) {
                     _tmpId = null;
                  } else {
                     _tmpId = _cursor.getString(_cursorIndexOfId);
                  }

                  String _tmpImUser;
                  if (_cursor.isNull(_cursorIndexOfImUser)) {
                     _tmpImUser = null;
                  } else {
                     _tmpImUser = _cursor.getString(_cursorIndexOfImUser);
                  }

                  String _tmpFirstName;
                  if (_cursor.isNull(_cursorIndexOfFirstName)) {
                     _tmpFirstName = null;
                  } else {
                     _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
                  }

                  String _tmpLastName;
                  if (_cursor.isNull(_cursorIndexOfLastName)) {
                     _tmpLastName = null;
                  } else {
                     _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
                  }

                  String _tmpOtherName;
                  if (_cursor.isNull(_cursorIndexOfOtherName)) {
                     _tmpOtherName = null;
                  } else {
                     _tmpOtherName = _cursor.getString(_cursorIndexOfOtherName);
                  }

                  String _tmpFullName;
                  if (_cursor.isNull(_cursorIndexOfFullName)) {
                     _tmpFullName = null;
                  } else {
                     _tmpFullName = _cursor.getString(_cursorIndexOfFullName);
                  }

                  String _tmpFirstNamePronunciation;
                  if (_cursor.isNull(_cursorIndexOfFirstNamePronunciation)) {
                     _tmpFirstNamePronunciation = null;
                  } else {
                     _tmpFirstNamePronunciation = _cursor.getString(_cursorIndexOfFirstNamePronunciation);
                  }

                  String _tmpLastNamePronunciation;
                  if (_cursor.isNull(_cursorIndexOfLastNamePronunciation)) {
                     _tmpLastNamePronunciation = null;
                  } else {
                     _tmpLastNamePronunciation = _cursor.getString(_cursorIndexOfLastNamePronunciation);
                  }

                  String _tmpNameTitle;
                  if (_cursor.isNull(_cursorIndexOfNameTitle)) {
                     _tmpNameTitle = null;
                  } else {
                     _tmpNameTitle = _cursor.getString(_cursorIndexOfNameTitle);
                  }

                  String _tmpCompany;
                  if (_cursor.isNull(_cursorIndexOfCompany)) {
                     _tmpCompany = null;
                  } else {
                     _tmpCompany = _cursor.getString(_cursorIndexOfCompany);
                  }

                  String _tmpDepartment;
                  if (_cursor.isNull(_cursorIndexOfDepartment)) {
                     _tmpDepartment = null;
                  } else {
                     _tmpDepartment = _cursor.getString(_cursorIndexOfDepartment);
                  }

                  String _tmpJobTitle;
                  if (_cursor.isNull(_cursorIndexOfJobTitle)) {
                     _tmpJobTitle = null;
                  } else {
                     _tmpJobTitle = _cursor.getString(_cursorIndexOfJobTitle);
                  }

                  String _tmpEmployeeType;
                  if (_cursor.isNull(_cursorIndexOfEmployeeType)) {
                     _tmpEmployeeType = null;
                  } else {
                     _tmpEmployeeType = _cursor.getString(_cursorIndexOfEmployeeType);
                  }

                  String _tmpFaculty;
                  if (_cursor.isNull(_cursorIndexOfFaculty)) {
                     _tmpFaculty = null;
                  } else {
                     _tmpFaculty = _cursor.getString(_cursorIndexOfFaculty);
                  }

                  String _tmpStudentProgram;
                  if (_cursor.isNull(_cursorIndexOfStudentProgram)) {
                     _tmpStudentProgram = null;
                  } else {
                     _tmpStudentProgram = _cursor.getString(_cursorIndexOfStudentProgram);
                  }

                  String _tmpStudentYear;
                  if (_cursor.isNull(_cursorIndexOfStudentYear)) {
                     _tmpStudentYear = null;
                  } else {
                     _tmpStudentYear = _cursor.getString(_cursorIndexOfStudentYear);
                  }

                  String _tmpStudentLevel;
                  if (_cursor.isNull(_cursorIndexOfStudentLevel)) {
                     _tmpStudentLevel = null;
                  } else {
                     _tmpStudentLevel = _cursor.getString(_cursorIndexOfStudentLevel);
                  }

                  String _tmpPhoneNumber;
                  if (_cursor.isNull(_cursorIndexOfPhoneNumber)) {
                     _tmpPhoneNumber = null;
                  } else {
                     _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
                  }

                  String _tmpMobileNumber;
                  if (_cursor.isNull(_cursorIndexOfMobileNumber)) {
                     _tmpMobileNumber = null;
                  } else {
                     _tmpMobileNumber = _cursor.getString(_cursorIndexOfMobileNumber);
                  }

                  String _tmpOtherNumber;
                  if (_cursor.isNull(_cursorIndexOfOtherNumber)) {
                     _tmpOtherNumber = null;
                  } else {
                     _tmpOtherNumber = _cursor.getString(_cursorIndexOfOtherNumber);
                  }

                  String _tmpSmsNumber;
                  if (_cursor.isNull(_cursorIndexOfSmsNumber)) {
                     _tmpSmsNumber = null;
                  } else {
                     _tmpSmsNumber = _cursor.getString(_cursorIndexOfSmsNumber);
                  }

                  String _tmpFax;
                  if (_cursor.isNull(_cursorIndexOfFax)) {
                     _tmpFax = null;
                  } else {
                     _tmpFax = _cursor.getString(_cursorIndexOfFax);
                  }

                  String _tmpEmail;
                  if (_cursor.isNull(_cursorIndexOfEmail)) {
                     _tmpEmail = null;
                  } else {
                     _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
                  }

                  String _tmpLocation;
                  if (_cursor.isNull(_cursorIndexOfLocation)) {
                     _tmpLocation = null;
                  } else {
                     _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
                  }

                  String _tmpBuddy;
                  if (_cursor.isNull(_cursorIndexOfBuddy)) {
                     _tmpBuddy = null;
                  } else {
                     _tmpBuddy = _cursor.getString(_cursorIndexOfBuddy);
                  }

                  String _tmpRingType;
                  if (_cursor.isNull(_cursorIndexOfRingType)) {
                     _tmpRingType = null;
                  } else {
                     _tmpRingType = _cursor.getString(_cursorIndexOfRingType);
                  }

                  String _tmpRecordType;
                  if (_cursor.isNull(_cursorIndexOfRecordType)) {
                     _tmpRecordType = null;
                  } else {
                     _tmpRecordType = _cursor.getString(_cursorIndexOfRecordType);
                  }

                  String _tmpRecordOwner;
                  if (_cursor.isNull(_cursorIndexOfRecordOwner)) {
                     _tmpRecordOwner = null;
                  } else {
                     _tmpRecordOwner = _cursor.getString(_cursorIndexOfRecordOwner);
                  }

                  // Decoded the same way as in every other reader: non-zero means true.
                  boolean _tmpIsFavorite;
                  if (_cursor.getInt(_cursorIndexOfIsFavorite) != 0) {
                     _tmpIsFavorite = true;
                  } else {
                     _tmpIsFavorite = false;
                  }

                  // Taken as stored, with no null test, into a primitive int.
                  int _tmpGroupId = _cursor.getInt(_cursorIndexOfGroupId);
                  String _tmpIndexFirst;
                  if (_cursor.isNull(_cursorIndexOfIndexFirst)) {
                     _tmpIndexFirst = null;
                  } else {
                     _tmpIndexFirst = _cursor.getString(_cursorIndexOfIndexFirst);
                  }

                  String _tmpIndexLast;
                  if (_cursor.isNull(_cursorIndexOfIndexLast)) {
                     _tmpIndexLast = null;
                  } else {
                     _tmpIndexLast = _cursor.getString(_cursorIndexOfIndexLast);
                  }

                  String _tmpIndexFirstPronunciation;
                  if (_cursor.isNull(_cursorIndexOfIndexFirstPronunciation)) {
                     _tmpIndexFirstPronunciation = null;
                  } else {
                     _tmpIndexFirstPronunciation = _cursor.getString(_cursorIndexOfIndexFirstPronunciation);
                  }

                  String _tmpIndexLastPronunciation;
                  if (_cursor.isNull(_cursorIndexOfIndexLastPronunciation)) {
                     _tmpIndexLastPronunciation = null;
                  } else {
                     _tmpIndexLastPronunciation = _cursor.getString(_cursorIndexOfIndexLastPronunciation);
                  }

                  // The constructor arguments come in the same 34-value order as in the other
                  // single-row readers.
                  _result = new PhonebookContact(_tmpId, _tmpImUser, _tmpFirstName, _tmpLastName, _tmpOtherName, _tmpFullName, _tmpFirstNamePronunciation, _tmpLastNamePronunciation, _tmpNameTitle, _tmpCompany, _tmpDepartment, _tmpJobTitle, _tmpEmployeeType, _tmpFaculty, _tmpStudentProgram, _tmpStudentYear, _tmpStudentLevel, _tmpPhoneNumber, _tmpMobileNumber, _tmpOtherNumber, _tmpSmsNumber, _tmpFax, _tmpEmail, _tmpLocation, _tmpBuddy, _tmpRingType, _tmpRecordType, _tmpRecordOwner, _tmpIsFavorite, _tmpGroupId, _tmpIndexFirst, _tmpIndexLast, _tmpIndexFirstPronunciation, _tmpIndexLastPronunciation);
               } else {
                  // Null when no column of any row equals the argument.
                  _result = null;
               }
            } finally {
               // Closes the cursor first, then releases the statement holding the five bindings.
               // Both happen on the null path and on the found path.
               _cursor.close();
               _statement.release();
            }

            return _result;
         }
      }, $completion);
   }

   /**
    * Matches uuid against the imUser column, not id; getContactById is the lookup on id. Only the
    * first matching row is mapped, and no row gives null.
    */
   @Override
   public Object getContactByUuid(final String uuid, Continuation<? super PhonebookContact> $completion) {
      // One placeholder, bound once below.
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM contacts WHERE imUser = ?", 1);
      int _argIndex = 1;
      // A null uuid binds NULL, and `imUser = NULL` matches no row, so rows with a NULL imUser
      // cannot be found this way. getContactsWithImUser instead returns the rows where that column
      // is set.
      if (uuid == null) {
         _statement.bindNull(_argIndex);
      } else {
         _statement.bindString(_argIndex, uuid);
      }

      final CancellationSignal cancellationSignal = DBUtil.createCancellationSignal();
      return CoroutinesRoom.execute(this.__db, false, cancellationSignal, new Callable<PhonebookContact>() {
         @Override
         public PhonebookContact call() throws Exception {
            // The cursor is read directly, as in the other readers.
            Cursor _cursor = DBUtil.query(__db, _statement, false, (CancellationSignal)null);

            PhonebookContact _result;
            try {
               // A column missing from the table makes this lookup throw before any row is read.
               int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
               int _cursorIndexOfImUser = CursorUtil.getColumnIndexOrThrow(_cursor, "imUser");
               int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
               int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
               int _cursorIndexOfOtherName = CursorUtil.getColumnIndexOrThrow(_cursor, "otherName");
               int _cursorIndexOfFullName = CursorUtil.getColumnIndexOrThrow(_cursor, "fullName");
               int _cursorIndexOfFirstNamePronunciation = CursorUtil.getColumnIndexOrThrow(_cursor, "firstNamePronunciation");
               int _cursorIndexOfLastNamePronunciation = CursorUtil.getColumnIndexOrThrow(_cursor, "lastNamePronunciation");
               int _cursorIndexOfNameTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "nameTitle");
               int _cursorIndexOfCompany = CursorUtil.getColumnIndexOrThrow(_cursor, "company");
               int _cursorIndexOfDepartment = CursorUtil.getColumnIndexOrThrow(_cursor, "department");
               int _cursorIndexOfJobTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "jobTitle");
               int _cursorIndexOfEmployeeType = CursorUtil.getColumnIndexOrThrow(_cursor, "employeeType");
               int _cursorIndexOfFaculty = CursorUtil.getColumnIndexOrThrow(_cursor, "faculty");
               int _cursorIndexOfStudentProgram = CursorUtil.getColumnIndexOrThrow(_cursor, "studentProgram");
               int _cursorIndexOfStudentYear = CursorUtil.getColumnIndexOrThrow(_cursor, "studentYear");
               int _cursorIndexOfStudentLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "studentLevel");
               int _cursorIndexOfPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "phoneNumber");
               int _cursorIndexOfMobileNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "mobileNumber");
               int _cursorIndexOfOtherNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "otherNumber");
               int _cursorIndexOfSmsNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "smsNumber");
               int _cursorIndexOfFax = CursorUtil.getColumnIndexOrThrow(_cursor, "fax");
               int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
               int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
               int _cursorIndexOfBuddy = CursorUtil.getColumnIndexOrThrow(_cursor, "buddy");
               int _cursorIndexOfRingType = CursorUtil.getColumnIndexOrThrow(_cursor, "ringType");
               int _cursorIndexOfRecordType = CursorUtil.getColumnIndexOrThrow(_cursor, "recordType");
               int _cursorIndexOfRecordOwner = CursorUtil.getColumnIndexOrThrow(_cursor, "recordOwner");
               int _cursorIndexOfIsFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "isFavorite");
               int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
               int _cursorIndexOfIndexFirst = CursorUtil.getColumnIndexOrThrow(_cursor, "indexFirst");
               int _cursorIndexOfIndexLast = CursorUtil.getColumnIndexOrThrow(_cursor, "indexLast");
               int _cursorIndexOfIndexFirstPronunciation = CursorUtil.getColumnIndexOrThrow(_cursor, "indexFirstPronunciation");
               int _cursorIndexOfIndexLastPronunciation = CursorUtil.getColumnIndexOrThrow(_cursor, "indexLastPronunciation");
               // If more than one row has this imUser, only the first row the cursor gives becomes
               // the result.
               if (_cursor.moveToFirst()) {
                  String _tmpId;
                  if (_cursor.isNull(_cursorIndexOfId)) {
                     _tmpId = null;
                  } else {
                     _tmpId = _cursor.getString(_cursorIndexOfId);
                  }

                  String _tmpImUser;
                  if (_cursor.isNull(_cursorIndexOfImUser)) {
                     _tmpImUser = null;
                  } else {
                     _tmpImUser = _cursor.getString(_cursorIndexOfImUser);
                  }

                  String _tmpFirstName;
                  if (_cursor.isNull(_cursorIndexOfFirstName)) {
                     _tmpFirstName = null;
                  } else {
                     _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
                  }

                  String _tmpLastName;
                  if (_cursor.isNull(_cursorIndexOfLastName)) {
                     _tmpLastName = null;
                  } else {
                     _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
                  }

                  String _tmpOtherName;
                  if (_cursor.isNull(_cursorIndexOfOtherName)) {
                     _tmpOtherName = null;
                  } else {
                     _tmpOtherName = _cursor.getString(_cursorIndexOfOtherName);
                  }

                  String _tmpFullName;
                  if (_cursor.isNull(_cursorIndexOfFullName)) {
                     _tmpFullName = null;
                  } else {
                     _tmpFullName = _cursor.getString(_cursorIndexOfFullName);
                  }

                  String _tmpFirstNamePronunciation;
                  if (_cursor.isNull(_cursorIndexOfFirstNamePronunciation)) {
                     _tmpFirstNamePronunciation = null;
                  } else {
                     _tmpFirstNamePronunciation = _cursor.getString(_cursorIndexOfFirstNamePronunciation);
                  }

                  String _tmpLastNamePronunciation;
                  if (_cursor.isNull(_cursorIndexOfLastNamePronunciation)) {
                     _tmpLastNamePronunciation = null;
                  } else {
                     _tmpLastNamePronunciation = _cursor.getString(_cursorIndexOfLastNamePronunciation);
                  }

                  String _tmpNameTitle;
                  if (_cursor.isNull(_cursorIndexOfNameTitle)) {
                     _tmpNameTitle = null;
                  } else {
                     _tmpNameTitle = _cursor.getString(_cursorIndexOfNameTitle);
                  }

                  String _tmpCompany;
                  if (_cursor.isNull(_cursorIndexOfCompany)) {
                     _tmpCompany = null;
                  } else {
                     _tmpCompany = _cursor.getString(_cursorIndexOfCompany);
                  }

                  String _tmpDepartment;
                  if (_cursor.isNull(_cursorIndexOfDepartment)) {
                     _tmpDepartment = null;
                  } else {
                     _tmpDepartment = _cursor.getString(_cursorIndexOfDepartment);
                  }

                  String _tmpJobTitle;
                  if (_cursor.isNull(_cursorIndexOfJobTitle)) {
                     _tmpJobTitle = null;
                  } else {
                     _tmpJobTitle = _cursor.getString(_cursorIndexOfJobTitle);
                  }

                  String _tmpEmployeeType;
                  if (_cursor.isNull(_cursorIndexOfEmployeeType)) {
                     _tmpEmployeeType = null;
                  } else {
                     _tmpEmployeeType = _cursor.getString(_cursorIndexOfEmployeeType);
                  }

                  String _tmpFaculty;
                  if (_cursor.isNull(_cursorIndexOfFaculty)) {
                     _tmpFaculty = null;
                  } else {
                     _tmpFaculty = _cursor.getString(_cursorIndexOfFaculty);
                  }

                  String _tmpStudentProgram;
                  if (_cursor.isNull(_cursorIndexOfStudentProgram)) {
                     _tmpStudentProgram = null;
                  } else {
                     _tmpStudentProgram = _cursor.getString(_cursorIndexOfStudentProgram);
                  }

                  String _tmpStudentYear;
                  if (_cursor.isNull(_cursorIndexOfStudentYear)) {
                     _tmpStudentYear = null;
                  } else {
                     _tmpStudentYear = _cursor.getString(_cursorIndexOfStudentYear);
                  }

                  String _tmpStudentLevel;
                  if (_cursor.isNull(_cursorIndexOfStudentLevel)) {
                     _tmpStudentLevel = null;
                  } else {
                     _tmpStudentLevel = _cursor.getString(_cursorIndexOfStudentLevel);
                  }

                  String _tmpPhoneNumber;
                  if (_cursor.isNull(_cursorIndexOfPhoneNumber)) {
                     _tmpPhoneNumber = null;
                  } else {
                     _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
                  }

                  String _tmpMobileNumber;
                  if (_cursor.isNull(_cursorIndexOfMobileNumber)) {
                     _tmpMobileNumber = null;
                  } else {
                     _tmpMobileNumber = _cursor.getString(_cursorIndexOfMobileNumber);
                  }

                  String _tmpOtherNumber;
                  if (_cursor.isNull(_cursorIndexOfOtherNumber)) {
                     _tmpOtherNumber = null;
                  } else {
                     _tmpOtherNumber = _cursor.getString(_cursorIndexOfOtherNumber);
                  }

                  String _tmpSmsNumber;
                  if (_cursor.isNull(_cursorIndexOfSmsNumber)) {
                     _tmpSmsNumber = null;
                  } else {
                     _tmpSmsNumber = _cursor.getString(_cursorIndexOfSmsNumber);
                  }

                  String _tmpFax;
                  if (_cursor.isNull(_cursorIndexOfFax)) {
                     _tmpFax = null;
                  } else {
                     _tmpFax = _cursor.getString(_cursorIndexOfFax);
                  }

                  String _tmpEmail;
                  if (_cursor.isNull(_cursorIndexOfEmail)) {
                     _tmpEmail = null;
                  } else {
                     _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
                  }

                  String _tmpLocation;
                  if (_cursor.isNull(_cursorIndexOfLocation)) {
                     _tmpLocation = null;
                  } else {
                     _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
                  }

                  String _tmpBuddy;
                  if (_cursor.isNull(_cursorIndexOfBuddy)) {
                     _tmpBuddy = null;
                  } else {
                     _tmpBuddy = _cursor.getString(_cursorIndexOfBuddy);
                  }

                  String _tmpRingType;
                  if (_cursor.isNull(_cursorIndexOfRingType)) {
                     _tmpRingType = null;
                  } else {
                     _tmpRingType = _cursor.getString(_cursorIndexOfRingType);
                  }

                  String _tmpRecordType;
                  if (_cursor.isNull(_cursorIndexOfRecordType)) {
                     _tmpRecordType = null;
                  } else {
                     _tmpRecordType = _cursor.getString(_cursorIndexOfRecordType);
                  }

                  String _tmpRecordOwner;
                  if (_cursor.isNull(_cursorIndexOfRecordOwner)) {
                     _tmpRecordOwner = null;
                  } else {
                     _tmpRecordOwner = _cursor.getString(_cursorIndexOfRecordOwner);
                  }

                  // Non-zero is true and zero is false, with no null test.
                  boolean _tmpIsFavorite;
                  if (_cursor.getInt(_cursorIndexOfIsFavorite) != 0) {
                     _tmpIsFavorite = true;
                  } else {
                     _tmpIsFavorite = false;
                  }

                  // Read without a null test; the local is an int, so the field always gets a
                  // number.
                  int _tmpGroupId = _cursor.getInt(_cursorIndexOfGroupId);
                  String _tmpIndexFirst;
                  if (_cursor.isNull(_cursorIndexOfIndexFirst)) {
                     _tmpIndexFirst = null;
                  } else {
                     _tmpIndexFirst = _cursor.getString(_cursorIndexOfIndexFirst);
                  }

                  String _tmpIndexLast;
                  if (_cursor.isNull(_cursorIndexOfIndexLast)) {
                     _tmpIndexLast = null;
                  } else {
                     _tmpIndexLast = _cursor.getString(_cursorIndexOfIndexLast);
                  }

                  String _tmpIndexFirstPronunciation;
                  if (_cursor.isNull(_cursorIndexOfIndexFirstPronunciation)) {
                     _tmpIndexFirstPronunciation = null;
                  } else {
                     _tmpIndexFirstPronunciation = _cursor.getString(_cursorIndexOfIndexFirstPronunciation);
                  }

                  String _tmpIndexLastPronunciation;
                  if (_cursor.isNull(_cursorIndexOfIndexLastPronunciation)) {
                     _tmpIndexLastPronunciation = null;
                  } else {
                     _tmpIndexLastPronunciation = _cursor.getString(_cursorIndexOfIndexLastPronunciation);
                  }

                  // Built from the locals above in the 34-argument order shared by every reader.
                  _result = new PhonebookContact(_tmpId, _tmpImUser, _tmpFirstName, _tmpLastName, _tmpOtherName, _tmpFullName, _tmpFirstNamePronunciation, _tmpLastNamePronunciation, _tmpNameTitle, _tmpCompany, _tmpDepartment, _tmpJobTitle, _tmpEmployeeType, _tmpFaculty, _tmpStudentProgram, _tmpStudentYear, _tmpStudentLevel, _tmpPhoneNumber, _tmpMobileNumber, _tmpOtherNumber, _tmpSmsNumber, _tmpFax, _tmpEmail, _tmpLocation, _tmpBuddy, _tmpRingType, _tmpRecordType, _tmpRecordOwner, _tmpIsFavorite, _tmpGroupId, _tmpIndexFirst, _tmpIndexLast, _tmpIndexFirstPronunciation, _tmpIndexLastPronunciation);
               } else {
                  // Null when no row has this imUser.
                  _result = null;
               }
            } finally {
               // Runs on both paths, so the cursor is always closed and the pooled statement
               // returned.
               _cursor.close();
               _statement.release();
            }

            return _result;
         }
      }, $completion);
   }

   /**
    * Writes every field of the contact over the row with the same id, through updateAdapter,
    * inside its own transaction. A contact whose id is absent or null changes nothing. A change
    * rejected by a constraint is also skipped without error because of OR IGNORE.
    */
   @Override
   public Object updateContact(final PhonebookContact contact, Continuation<? super Unit> $completion) {
      // true sends the Callable to Room's transaction executor, as in the other write methods.
      return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
         @Override
         public Unit call() throws Exception {
            // Opened on __db before the adapter runs, so the UPDATE executes inside it. Because
            // this call sits before the try, a failure here never reaches endTransaction.
            __db.beginTransaction();

            try {
               // handle returns the number of rows changed, and that number is dropped. Callers
               // cannot tell from the Unit result whether the update hit a row.
               updateAdapter.handle(contact);
               // Reached only when handle returns normally. An exception skips this line, and the
               // finally then rolls the transaction back.
               __db.setTransactionSuccessful();
               return Unit.INSTANCE;
            } finally {
               // Ends the transaction on both paths: it commits after setTransactionSuccessful and
               // rolls back otherwise.
               __db.endTransaction();
            }
         }
      }, $completion);
   }

   /**
    * Adds one contact through insertAdapter in its own transaction. The result is Unit whether the
    * row was written or ignored, so a caller that needs to know must read the row back, for
    * example with getContactById.
    */
   @Override
   public Object insert(final PhonebookContact contact, Continuation<? super Unit> $completion) {
      // true sends the Callable to Room's transaction executor, as in the other write methods.
      return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
         @Override
         public Unit call() throws Exception {
            // The transaction begins before the try, so if beginTransaction throws, endTransaction
            // is not called for it.
            __db.beginTransaction();

            try {
               // The same OR IGNORE insert as insertAll but for one entity. A contact whose
               // key already exists leaves the stored row as it was.
               insertAdapter.insert(contact);
               __db.setTransactionSuccessful();
               return Unit.INSTANCE;
            } finally {
               __db.endTransaction();
            }
         }
      }, $completion);
   }

   /**
    * Runs ContactDao.DefaultImpls.insertAllWithFavoriteAndQuery with this DAO inside a transaction
    * opened by RoomDatabaseKt.withTransaction. context, argsQuery and both lists are forwarded
    * unchanged, and the result comes back as that call's return value.
    */
   @Override
   public Object insertAllWithFavoriteAndQuery(final Context context, final SupportSQLiteQuery argsQuery, final List<? extends PhonebookContact> toInsertDatabase, final List<? extends PhonebookContact> favoriteContacts, Continuation<? super List<? extends PhonebookContact>> $completion) {
      ContactDaoImpl dao = this;
      // If the default implementation throws, withTransaction rolls back what was done through
      // this DAO inside the lambda and rethrows to the caller.
      return RoomDatabaseKt.withTransaction(this.__db, continuation -> dao.mergeContactsDefault(context, argsQuery, toInsertDatabase, favoriteContacts, continuation), $completion);
   }

   /**
    * Looks up one contact by its id column. Returns null when no row has that id.
    */
   @Override
   public Object getContactById(final String contactId, Continuation<? super PhonebookContact> $completion) {
      // One placeholder for the id, bound once below.
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM contacts WHERE id = ?", 1);
      int _argIndex = 1;
      // A null contactId binds NULL. `id = NULL` is never true, so the result is then null.
      if (contactId == null) {
         _statement.bindNull(_argIndex);
      } else {
         _statement.bindString(_argIndex, contactId);
      }

      final CancellationSignal cancellationSignal = DBUtil.createCancellationSignal();
      return CoroutinesRoom.execute(this.__db, false, cancellationSignal, new Callable<PhonebookContact>() {
         @Override
         public PhonebookContact call() throws Exception {
            // The cursor is read without copying. At most its first row is used below.
            Cursor _cursor = DBUtil.query(__db, _statement, false, (CancellationSignal)null);

            PhonebookContact _result;
            try {
               // Column positions are resolved by name even though only one row is read. A missing
               // column throws before any value is read.
               int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
               int _cursorIndexOfImUser = CursorUtil.getColumnIndexOrThrow(_cursor, "imUser");
               int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
               int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
               int _cursorIndexOfOtherName = CursorUtil.getColumnIndexOrThrow(_cursor, "otherName");
               int _cursorIndexOfFullName = CursorUtil.getColumnIndexOrThrow(_cursor, "fullName");
               int _cursorIndexOfFirstNamePronunciation = CursorUtil.getColumnIndexOrThrow(_cursor, "firstNamePronunciation");
               int _cursorIndexOfLastNamePronunciation = CursorUtil.getColumnIndexOrThrow(_cursor, "lastNamePronunciation");
               int _cursorIndexOfNameTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "nameTitle");
               int _cursorIndexOfCompany = CursorUtil.getColumnIndexOrThrow(_cursor, "company");
               int _cursorIndexOfDepartment = CursorUtil.getColumnIndexOrThrow(_cursor, "department");
               int _cursorIndexOfJobTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "jobTitle");
               int _cursorIndexOfEmployeeType = CursorUtil.getColumnIndexOrThrow(_cursor, "employeeType");
               int _cursorIndexOfFaculty = CursorUtil.getColumnIndexOrThrow(_cursor, "faculty");
               int _cursorIndexOfStudentProgram = CursorUtil.getColumnIndexOrThrow(_cursor, "studentProgram");
               int _cursorIndexOfStudentYear = CursorUtil.getColumnIndexOrThrow(_cursor, "studentYear");
               int _cursorIndexOfStudentLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "studentLevel");
               int _cursorIndexOfPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "phoneNumber");
               int _cursorIndexOfMobileNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "mobileNumber");
               int _cursorIndexOfOtherNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "otherNumber");
               int _cursorIndexOfSmsNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "smsNumber");
               int _cursorIndexOfFax = CursorUtil.getColumnIndexOrThrow(_cursor, "fax");
               int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
               int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
               int _cursorIndexOfBuddy = CursorUtil.getColumnIndexOrThrow(_cursor, "buddy");
               int _cursorIndexOfRingType = CursorUtil.getColumnIndexOrThrow(_cursor, "ringType");
               int _cursorIndexOfRecordType = CursorUtil.getColumnIndexOrThrow(_cursor, "recordType");
               int _cursorIndexOfRecordOwner = CursorUtil.getColumnIndexOrThrow(_cursor, "recordOwner");
               int _cursorIndexOfIsFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "isFavorite");
               int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
               int _cursorIndexOfIndexFirst = CursorUtil.getColumnIndexOrThrow(_cursor, "indexFirst");
               int _cursorIndexOfIndexLast = CursorUtil.getColumnIndexOrThrow(_cursor, "indexLast");
               int _cursorIndexOfIndexFirstPronunciation = CursorUtil.getColumnIndexOrThrow(_cursor, "indexFirstPronunciation");
               int _cursorIndexOfIndexLastPronunciation = CursorUtil.getColumnIndexOrThrow(_cursor, "indexLastPronunciation");
               // moveToFirst is false on an empty cursor, which sends control to the null branch.
               if (_cursor.moveToFirst()) {
                  String _tmpId;
                  if (_cursor.isNull(_cursorIndexOfId)) {
                     _tmpId = null;
                  } else {
                     _tmpId = _cursor.getString(_cursorIndexOfId);
                  }

                  String _tmpImUser;
                  if (_cursor.isNull(_cursorIndexOfImUser)) {
                     _tmpImUser = null;
                  } else {
                     _tmpImUser = _cursor.getString(_cursorIndexOfImUser);
                  }

                  String _tmpFirstName;
                  if (_cursor.isNull(_cursorIndexOfFirstName)) {
                     _tmpFirstName = null;
                  } else {
                     _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
                  }

                  String _tmpLastName;
                  if (_cursor.isNull(_cursorIndexOfLastName)) {
                     _tmpLastName = null;
                  } else {
                     _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
                  }

                  String _tmpOtherName;
                  if (_cursor.isNull(_cursorIndexOfOtherName)) {
                     _tmpOtherName = null;
                  } else {
                     _tmpOtherName = _cursor.getString(_cursorIndexOfOtherName);
                  }

                  String _tmpFullName;
                  if (_cursor.isNull(_cursorIndexOfFullName)) {
                     _tmpFullName = null;
                  } else {
                     _tmpFullName = _cursor.getString(_cursorIndexOfFullName);
                  }

                  String _tmpFirstNamePronunciation;
                  if (_cursor.isNull(_cursorIndexOfFirstNamePronunciation)) {
                     _tmpFirstNamePronunciation = null;
                  } else {
                     _tmpFirstNamePronunciation = _cursor.getString(_cursorIndexOfFirstNamePronunciation);
                  }

                  String _tmpLastNamePronunciation;
                  if (_cursor.isNull(_cursorIndexOfLastNamePronunciation)) {
                     _tmpLastNamePronunciation = null;
                  } else {
                     _tmpLastNamePronunciation = _cursor.getString(_cursorIndexOfLastNamePronunciation);
                  }

                  String _tmpNameTitle;
                  if (_cursor.isNull(_cursorIndexOfNameTitle)) {
                     _tmpNameTitle = null;
                  } else {
                     _tmpNameTitle = _cursor.getString(_cursorIndexOfNameTitle);
                  }

                  String _tmpCompany;
                  if (_cursor.isNull(_cursorIndexOfCompany)) {
                     _tmpCompany = null;
                  } else {
                     _tmpCompany = _cursor.getString(_cursorIndexOfCompany);
                  }

                  String _tmpDepartment;
                  if (_cursor.isNull(_cursorIndexOfDepartment)) {
                     _tmpDepartment = null;
                  } else {
                     _tmpDepartment = _cursor.getString(_cursorIndexOfDepartment);
                  }

                  String _tmpJobTitle;
                  if (_cursor.isNull(_cursorIndexOfJobTitle)) {
                     _tmpJobTitle = null;
                  } else {
                     _tmpJobTitle = _cursor.getString(_cursorIndexOfJobTitle);
                  }

                  String _tmpEmployeeType;
                  if (_cursor.isNull(_cursorIndexOfEmployeeType)) {
                     _tmpEmployeeType = null;
                  } else {
                     _tmpEmployeeType = _cursor.getString(_cursorIndexOfEmployeeType);
                  }

                  String _tmpFaculty;
                  if (_cursor.isNull(_cursorIndexOfFaculty)) {
                     _tmpFaculty = null;
                  } else {
                     _tmpFaculty = _cursor.getString(_cursorIndexOfFaculty);
                  }

                  String _tmpStudentProgram;
                  if (_cursor.isNull(_cursorIndexOfStudentProgram)) {
                     _tmpStudentProgram = null;
                  } else {
                     _tmpStudentProgram = _cursor.getString(_cursorIndexOfStudentProgram);
                  }

                  String _tmpStudentYear;
                  if (_cursor.isNull(_cursorIndexOfStudentYear)) {
                     _tmpStudentYear = null;
                  } else {
                     _tmpStudentYear = _cursor.getString(_cursorIndexOfStudentYear);
                  }

                  String _tmpStudentLevel;
                  if (_cursor.isNull(_cursorIndexOfStudentLevel)) {
                     _tmpStudentLevel = null;
                  } else {
                     _tmpStudentLevel = _cursor.getString(_cursorIndexOfStudentLevel);
                  }

                  String _tmpPhoneNumber;
                  if (_cursor.isNull(_cursorIndexOfPhoneNumber)) {
                     _tmpPhoneNumber = null;
                  } else {
                     _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
                  }

                  String _tmpMobileNumber;
                  if (_cursor.isNull(_cursorIndexOfMobileNumber)) {
                     _tmpMobileNumber = null;
                  } else {
                     _tmpMobileNumber = _cursor.getString(_cursorIndexOfMobileNumber);
                  }

                  String _tmpOtherNumber;
                  if (_cursor.isNull(_cursorIndexOfOtherNumber)) {
                     _tmpOtherNumber = null;
                  } else {
                     _tmpOtherNumber = _cursor.getString(_cursorIndexOfOtherNumber);
                  }

                  String _tmpSmsNumber;
                  if (_cursor.isNull(_cursorIndexOfSmsNumber)) {
                     _tmpSmsNumber = null;
                  } else {
                     _tmpSmsNumber = _cursor.getString(_cursorIndexOfSmsNumber);
                  }

                  String _tmpFax;
                  if (_cursor.isNull(_cursorIndexOfFax)) {
                     _tmpFax = null;
                  } else {
                     _tmpFax = _cursor.getString(_cursorIndexOfFax);
                  }

                  String _tmpEmail;
                  if (_cursor.isNull(_cursorIndexOfEmail)) {
                     _tmpEmail = null;
                  } else {
                     _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
                  }

                  String _tmpLocation;
                  if (_cursor.isNull(_cursorIndexOfLocation)) {
                     _tmpLocation = null;
                  } else {
                     _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
                  }

                  String _tmpBuddy;
                  if (_cursor.isNull(_cursorIndexOfBuddy)) {
                     _tmpBuddy = null;
                  } else {
                     _tmpBuddy = _cursor.getString(_cursorIndexOfBuddy);
                  }

                  String _tmpRingType;
                  if (_cursor.isNull(_cursorIndexOfRingType)) {
                     _tmpRingType = null;
                  } else {
                     _tmpRingType = _cursor.getString(_cursorIndexOfRingType);
                  }

                  String _tmpRecordType;
                  if (_cursor.isNull(_cursorIndexOfRecordType)) {
                     _tmpRecordType = null;
                  } else {
                     _tmpRecordType = _cursor.getString(_cursorIndexOfRecordType);
                  }

                  String _tmpRecordOwner;
                  if (_cursor.isNull(_cursorIndexOfRecordOwner)) {
                     _tmpRecordOwner = null;
                  } else {
                     _tmpRecordOwner = _cursor.getString(_cursorIndexOfRecordOwner);
                  }

                  // Same non-zero decoding as the other readers.
                  boolean _tmpIsFavorite;
                  if (_cursor.getInt(_cursorIndexOfIsFavorite) != 0) {
                     _tmpIsFavorite = true;
                  } else {
                     _tmpIsFavorite = false;
                  }

                  // No null test; a primitive int always results.
                  int _tmpGroupId = _cursor.getInt(_cursorIndexOfGroupId);
                  String _tmpIndexFirst;
                  if (_cursor.isNull(_cursorIndexOfIndexFirst)) {
                     _tmpIndexFirst = null;
                  } else {
                     _tmpIndexFirst = _cursor.getString(_cursorIndexOfIndexFirst);
                  }

                  String _tmpIndexLast;
                  if (_cursor.isNull(_cursorIndexOfIndexLast)) {
                     _tmpIndexLast = null;
                  } else {
                     _tmpIndexLast = _cursor.getString(_cursorIndexOfIndexLast);
                  }

                  String _tmpIndexFirstPronunciation;
                  if (_cursor.isNull(_cursorIndexOfIndexFirstPronunciation)) {
                     _tmpIndexFirstPronunciation = null;
                  } else {
                     _tmpIndexFirstPronunciation = _cursor.getString(_cursorIndexOfIndexFirstPronunciation);
                  }

                  String _tmpIndexLastPronunciation;
                  if (_cursor.isNull(_cursorIndexOfIndexLastPronunciation)) {
                     _tmpIndexLastPronunciation = null;
                  } else {
                     _tmpIndexLastPronunciation = _cursor.getString(_cursorIndexOfIndexLastPronunciation);
                  }

                  // Maps the single row in the shared 34-argument order.
                  _result = new PhonebookContact(_tmpId, _tmpImUser, _tmpFirstName, _tmpLastName, _tmpOtherName, _tmpFullName, _tmpFirstNamePronunciation, _tmpLastNamePronunciation, _tmpNameTitle, _tmpCompany, _tmpDepartment, _tmpJobTitle, _tmpEmployeeType, _tmpFaculty, _tmpStudentProgram, _tmpStudentYear, _tmpStudentLevel, _tmpPhoneNumber, _tmpMobileNumber, _tmpOtherNumber, _tmpSmsNumber, _tmpFax, _tmpEmail, _tmpLocation, _tmpBuddy, _tmpRingType, _tmpRecordType, _tmpRecordOwner, _tmpIsFavorite, _tmpGroupId, _tmpIndexFirst, _tmpIndexLast, _tmpIndexFirstPronunciation, _tmpIndexLastPronunciation);
               } else {
                  // No row with this id, so the result is null.
                  _result = null;
               }
            } finally {
               // Runs on both paths. It closes the cursor and then releases the pooled statement.
               _cursor.close();
               _statement.release();
            }

            return _result;
         }
      }, $completion);
   }

   /**
    * Returns every row of the table, with no filter and no ORDER BY. Each row is mapped by the
    * same 34-column pattern as in getContactsWithImUser.
    */
   @Override
   public Object getAllContacts(Continuation<? super List<? extends PhonebookContact>> $completion) {
      // Zero arguments, so nothing is bound before the Callable runs.
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM contacts", 0);
      final CancellationSignal cancellationSignal = DBUtil.createCancellationSignal();
      // The whole table is loaded into memory as PhonebookContact objects before the method
      // returns. For example, a table of 5000 rows produces a list of 5000 objects in one call.
      return CoroutinesRoom.execute(this.__db, false, cancellationSignal, new Callable<List<? extends PhonebookContact>>() {
         @Override
         public List<? extends PhonebookContact> call() throws Exception {
            // A cursor over SELECT *, read without copying.
            Cursor _cursor = DBUtil.query(__db, _statement, false, (CancellationSignal)null);

            List<PhonebookContact> _result;
            try {
               // All 34 positions are fixed before the loop starts. Because they come from
               // getColumnIndexOrThrow, no position can be -1 inside the loop.
               int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
               int _cursorIndexOfImUser = CursorUtil.getColumnIndexOrThrow(_cursor, "imUser");
               int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "firstName");
               int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "lastName");
               int _cursorIndexOfOtherName = CursorUtil.getColumnIndexOrThrow(_cursor, "otherName");
               int _cursorIndexOfFullName = CursorUtil.getColumnIndexOrThrow(_cursor, "fullName");
               int _cursorIndexOfFirstNamePronunciation = CursorUtil.getColumnIndexOrThrow(_cursor, "firstNamePronunciation");
               int _cursorIndexOfLastNamePronunciation = CursorUtil.getColumnIndexOrThrow(_cursor, "lastNamePronunciation");
               int _cursorIndexOfNameTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "nameTitle");
               int _cursorIndexOfCompany = CursorUtil.getColumnIndexOrThrow(_cursor, "company");
               int _cursorIndexOfDepartment = CursorUtil.getColumnIndexOrThrow(_cursor, "department");
               int _cursorIndexOfJobTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "jobTitle");
               int _cursorIndexOfEmployeeType = CursorUtil.getColumnIndexOrThrow(_cursor, "employeeType");
               int _cursorIndexOfFaculty = CursorUtil.getColumnIndexOrThrow(_cursor, "faculty");
               int _cursorIndexOfStudentProgram = CursorUtil.getColumnIndexOrThrow(_cursor, "studentProgram");
               int _cursorIndexOfStudentYear = CursorUtil.getColumnIndexOrThrow(_cursor, "studentYear");
               int _cursorIndexOfStudentLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "studentLevel");
               int _cursorIndexOfPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "phoneNumber");
               int _cursorIndexOfMobileNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "mobileNumber");
               int _cursorIndexOfOtherNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "otherNumber");
               int _cursorIndexOfSmsNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "smsNumber");
               int _cursorIndexOfFax = CursorUtil.getColumnIndexOrThrow(_cursor, "fax");
               int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
               int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
               int _cursorIndexOfBuddy = CursorUtil.getColumnIndexOrThrow(_cursor, "buddy");
               int _cursorIndexOfRingType = CursorUtil.getColumnIndexOrThrow(_cursor, "ringType");
               int _cursorIndexOfRecordType = CursorUtil.getColumnIndexOrThrow(_cursor, "recordType");
               int _cursorIndexOfRecordOwner = CursorUtil.getColumnIndexOrThrow(_cursor, "recordOwner");
               int _cursorIndexOfIsFavorite = CursorUtil.getColumnIndexOrThrow(_cursor, "isFavorite");
               int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
               int _cursorIndexOfIndexFirst = CursorUtil.getColumnIndexOrThrow(_cursor, "indexFirst");
               int _cursorIndexOfIndexLast = CursorUtil.getColumnIndexOrThrow(_cursor, "indexLast");
               int _cursorIndexOfIndexFirstPronunciation = CursorUtil.getColumnIndexOrThrow(_cursor, "indexFirstPronunciation");
               int _cursorIndexOfIndexLastPronunciation = CursorUtil.getColumnIndexOrThrow(_cursor, "indexLastPronunciation");
               // The list is pre-sized from the cursor's row count and filled one PhonebookContact per
               // row.
               _result = new ArrayList<PhonebookContact>(_cursor.getCount());

               // Each pass maps the current row. The loop ends when moveToNext returns false after
               // the last row, or at once on an empty table.
               while(_cursor.moveToNext()) {
                  String _tmpId;
                  if (_cursor.isNull(_cursorIndexOfId)) {
                     _tmpId = null;
                  } else {
                     _tmpId = _cursor.getString(_cursorIndexOfId);
                  }

                  String _tmpImUser;
                  if (_cursor.isNull(_cursorIndexOfImUser)) {
                     _tmpImUser = null;
                  } else {
                     _tmpImUser = _cursor.getString(_cursorIndexOfImUser);
                  }

                  String _tmpFirstName;
                  if (_cursor.isNull(_cursorIndexOfFirstName)) {
                     _tmpFirstName = null;
                  } else {
                     _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
                  }

                  String _tmpLastName;
                  if (_cursor.isNull(_cursorIndexOfLastName)) {
                     _tmpLastName = null;
                  } else {
                     _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
                  }

                  String _tmpOtherName;
                  if (_cursor.isNull(_cursorIndexOfOtherName)) {
                     _tmpOtherName = null;
                  } else {
                     _tmpOtherName = _cursor.getString(_cursorIndexOfOtherName);
                  }

                  String _tmpFullName;
                  if (_cursor.isNull(_cursorIndexOfFullName)) {
                     _tmpFullName = null;
                  } else {
                     _tmpFullName = _cursor.getString(_cursorIndexOfFullName);
                  }

                  String _tmpFirstNamePronunciation;
                  if (_cursor.isNull(_cursorIndexOfFirstNamePronunciation)) {
                     _tmpFirstNamePronunciation = null;
                  } else {
                     _tmpFirstNamePronunciation = _cursor.getString(_cursorIndexOfFirstNamePronunciation);
                  }

                  String _tmpLastNamePronunciation;
                  if (_cursor.isNull(_cursorIndexOfLastNamePronunciation)) {
                     _tmpLastNamePronunciation = null;
                  } else {
                     _tmpLastNamePronunciation = _cursor.getString(_cursorIndexOfLastNamePronunciation);
                  }

                  String _tmpNameTitle;
                  if (_cursor.isNull(_cursorIndexOfNameTitle)) {
                     _tmpNameTitle = null;
                  } else {
                     _tmpNameTitle = _cursor.getString(_cursorIndexOfNameTitle);
                  }

                  String _tmpCompany;
                  if (_cursor.isNull(_cursorIndexOfCompany)) {
                     _tmpCompany = null;
                  } else {
                     _tmpCompany = _cursor.getString(_cursorIndexOfCompany);
                  }

                  String _tmpDepartment;
                  if (_cursor.isNull(_cursorIndexOfDepartment)) {
                     _tmpDepartment = null;
                  } else {
                     _tmpDepartment = _cursor.getString(_cursorIndexOfDepartment);
                  }

                  String _tmpJobTitle;
                  if (_cursor.isNull(_cursorIndexOfJobTitle)) {
                     _tmpJobTitle = null;
                  } else {
                     _tmpJobTitle = _cursor.getString(_cursorIndexOfJobTitle);
                  }

                  String _tmpEmployeeType;
                  if (_cursor.isNull(_cursorIndexOfEmployeeType)) {
                     _tmpEmployeeType = null;
                  } else {
                     _tmpEmployeeType = _cursor.getString(_cursorIndexOfEmployeeType);
                  }

                  String _tmpFaculty;
                  if (_cursor.isNull(_cursorIndexOfFaculty)) {
                     _tmpFaculty = null;
                  } else {
                     _tmpFaculty = _cursor.getString(_cursorIndexOfFaculty);
                  }

                  String _tmpStudentProgram;
                  if (_cursor.isNull(_cursorIndexOfStudentProgram)) {
                     _tmpStudentProgram = null;
                  } else {
                     _tmpStudentProgram = _cursor.getString(_cursorIndexOfStudentProgram);
                  }

                  String _tmpStudentYear;
                  if (_cursor.isNull(_cursorIndexOfStudentYear)) {
                     _tmpStudentYear = null;
                  } else {
                     _tmpStudentYear = _cursor.getString(_cursorIndexOfStudentYear);
                  }

                  String _tmpStudentLevel;
                  if (_cursor.isNull(_cursorIndexOfStudentLevel)) {
                     _tmpStudentLevel = null;
                  } else {
                     _tmpStudentLevel = _cursor.getString(_cursorIndexOfStudentLevel);
                  }

                  String _tmpPhoneNumber;
                  if (_cursor.isNull(_cursorIndexOfPhoneNumber)) {
                     _tmpPhoneNumber = null;
                  } else {
                     _tmpPhoneNumber = _cursor.getString(_cursorIndexOfPhoneNumber);
                  }

                  String _tmpMobileNumber;
                  if (_cursor.isNull(_cursorIndexOfMobileNumber)) {
                     _tmpMobileNumber = null;
                  } else {
                     _tmpMobileNumber = _cursor.getString(_cursorIndexOfMobileNumber);
                  }

                  String _tmpOtherNumber;
                  if (_cursor.isNull(_cursorIndexOfOtherNumber)) {
                     _tmpOtherNumber = null;
                  } else {
                     _tmpOtherNumber = _cursor.getString(_cursorIndexOfOtherNumber);
                  }

                  String _tmpSmsNumber;
                  if (_cursor.isNull(_cursorIndexOfSmsNumber)) {
                     _tmpSmsNumber = null;
                  } else {
                     _tmpSmsNumber = _cursor.getString(_cursorIndexOfSmsNumber);
                  }

                  String _tmpFax;
                  if (_cursor.isNull(_cursorIndexOfFax)) {
                     _tmpFax = null;
                  } else {
                     _tmpFax = _cursor.getString(_cursorIndexOfFax);
                  }

                  String _tmpEmail;
                  if (_cursor.isNull(_cursorIndexOfEmail)) {
                     _tmpEmail = null;
                  } else {
                     _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
                  }

                  String _tmpLocation;
                  if (_cursor.isNull(_cursorIndexOfLocation)) {
                     _tmpLocation = null;
                  } else {
                     _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
                  }

                  String _tmpBuddy;
                  if (_cursor.isNull(_cursorIndexOfBuddy)) {
                     _tmpBuddy = null;
                  } else {
                     _tmpBuddy = _cursor.getString(_cursorIndexOfBuddy);
                  }

                  String _tmpRingType;
                  if (_cursor.isNull(_cursorIndexOfRingType)) {
                     _tmpRingType = null;
                  } else {
                     _tmpRingType = _cursor.getString(_cursorIndexOfRingType);
                  }

                  String _tmpRecordType;
                  if (_cursor.isNull(_cursorIndexOfRecordType)) {
                     _tmpRecordType = null;
                  } else {
                     _tmpRecordType = _cursor.getString(_cursorIndexOfRecordType);
                  }

                  String _tmpRecordOwner;
                  if (_cursor.isNull(_cursorIndexOfRecordOwner)) {
                     _tmpRecordOwner = null;
                  } else {
                     _tmpRecordOwner = _cursor.getString(_cursorIndexOfRecordOwner);
                  }

                  boolean _tmpIsFavorite;
                  // Non-zero means favorite. A 0 gives false and a 1 gives true.
                  if (_cursor.getInt(_cursorIndexOfIsFavorite) != 0) {
                     _tmpIsFavorite = true;
                  } else {
                     _tmpIsFavorite = false;
                  }

                  // No null test, unlike the String columns; the primitive local always holds a
                  // number.
                  int _tmpGroupId = _cursor.getInt(_cursorIndexOfGroupId);
                  String _tmpIndexFirst;
                  if (_cursor.isNull(_cursorIndexOfIndexFirst)) {
                     _tmpIndexFirst = null;
                  } else {
                     _tmpIndexFirst = _cursor.getString(_cursorIndexOfIndexFirst);
                  }

                  String _tmpIndexLast;
                  if (_cursor.isNull(_cursorIndexOfIndexLast)) {
                     _tmpIndexLast = null;
                  } else {
                     _tmpIndexLast = _cursor.getString(_cursorIndexOfIndexLast);
                  }

                  String _tmpIndexFirstPronunciation;
                  if (_cursor.isNull(_cursorIndexOfIndexFirstPronunciation)) {
                     _tmpIndexFirstPronunciation = null;
                  } else {
                     _tmpIndexFirstPronunciation = _cursor.getString(_cursorIndexOfIndexFirstPronunciation);
                  }

                  String _tmpIndexLastPronunciation;
                  if (_cursor.isNull(_cursorIndexOfIndexLastPronunciation)) {
                     _tmpIndexLastPronunciation = null;
                  } else {
                     _tmpIndexLastPronunciation = _cursor.getString(_cursorIndexOfIndexLastPronunciation);
                  }

                  // Every column read above exists in this cursor, because the
                  // getColumnIndexOrThrow lookups would have thrown otherwise.
                  PhonebookContact _item = new PhonebookContact(_tmpId, _tmpImUser, _tmpFirstName, _tmpLastName, _tmpOtherName, _tmpFullName, _tmpFirstNamePronunciation, _tmpLastNamePronunciation, _tmpNameTitle, _tmpCompany, _tmpDepartment, _tmpJobTitle, _tmpEmployeeType, _tmpFaculty, _tmpStudentProgram, _tmpStudentYear, _tmpStudentLevel, _tmpPhoneNumber, _tmpMobileNumber, _tmpOtherNumber, _tmpSmsNumber, _tmpFax, _tmpEmail, _tmpLocation, _tmpBuddy, _tmpRingType, _tmpRecordType, _tmpRecordOwner, _tmpIsFavorite, _tmpGroupId, _tmpIndexFirst, _tmpIndexLast, _tmpIndexFirstPronunciation, _tmpIndexLastPronunciation);
                  _result.add(_item);
               }
            } finally {
               // Runs even when a row fails to map. It closes the cursor and then returns the
               // pooled statement.
               _cursor.close();
               _statement.release();
            }

            // The list is complete and detached from the now-closed cursor.
            return _result;
         }
      }, $completion);
   }

   // Columns missing from a raw query's result are left at their defaults.
   public final PhonebookContact readContact(Cursor cursor) {
     // This path resolves column positions with CursorUtil.d, where the other readers use
     // CursorUtil.e. The -1 checks below treat a -1 result as "column not in this cursor", so a
     // projection with only some columns still yields a PhonebookContact.
     int _cursorIndexOfId = CursorUtil.getColumnIndex(cursor, "id");
         // Each lookup that finds no column gives -1. For example, a projection of just `id,
         // firstName` gives -1 for the other 32 names. The result then has only those two fields
         // set, with isFavorite false, groupId 0, and every other String null.
         int _cursorIndexOfImUser = CursorUtil.getColumnIndex(cursor, "imUser");
         int _cursorIndexOfFirstName = CursorUtil.getColumnIndex(cursor, "firstName");
         int _cursorIndexOfLastName = CursorUtil.getColumnIndex(cursor, "lastName");
         int _cursorIndexOfOtherName = CursorUtil.getColumnIndex(cursor, "otherName");
         int _cursorIndexOfFullName = CursorUtil.getColumnIndex(cursor, "fullName");
         int _cursorIndexOfFirstNamePronunciation = CursorUtil.getColumnIndex(cursor, "firstNamePronunciation");
         int _cursorIndexOfLastNamePronunciation = CursorUtil.getColumnIndex(cursor, "lastNamePronunciation");
         int _cursorIndexOfNameTitle = CursorUtil.getColumnIndex(cursor, "nameTitle");
         int _cursorIndexOfCompany = CursorUtil.getColumnIndex(cursor, "company");
         int _cursorIndexOfDepartment = CursorUtil.getColumnIndex(cursor, "department");
         int _cursorIndexOfJobTitle = CursorUtil.getColumnIndex(cursor, "jobTitle");
         int _cursorIndexOfEmployeeType = CursorUtil.getColumnIndex(cursor, "employeeType");
         int _cursorIndexOfFaculty = CursorUtil.getColumnIndex(cursor, "faculty");
         int _cursorIndexOfStudentProgram = CursorUtil.getColumnIndex(cursor, "studentProgram");
         int _cursorIndexOfStudentYear = CursorUtil.getColumnIndex(cursor, "studentYear");
         int _cursorIndexOfStudentLevel = CursorUtil.getColumnIndex(cursor, "studentLevel");
         int _cursorIndexOfPhoneNumber = CursorUtil.getColumnIndex(cursor, "phoneNumber");
         int _cursorIndexOfMobileNumber = CursorUtil.getColumnIndex(cursor, "mobileNumber");
         int _cursorIndexOfOtherNumber = CursorUtil.getColumnIndex(cursor, "otherNumber");
         int _cursorIndexOfSmsNumber = CursorUtil.getColumnIndex(cursor, "smsNumber");
         int _cursorIndexOfFax = CursorUtil.getColumnIndex(cursor, "fax");
         int _cursorIndexOfEmail = CursorUtil.getColumnIndex(cursor, "email");
         int _cursorIndexOfLocation = CursorUtil.getColumnIndex(cursor, "location");
         int _cursorIndexOfBuddy = CursorUtil.getColumnIndex(cursor, "buddy");
         int _cursorIndexOfRingType = CursorUtil.getColumnIndex(cursor, "ringType");
         int _cursorIndexOfRecordType = CursorUtil.getColumnIndex(cursor, "recordType");
         int _cursorIndexOfRecordOwner = CursorUtil.getColumnIndex(cursor, "recordOwner");
         int _cursorIndexOfIsFavorite = CursorUtil.getColumnIndex(cursor, "isFavorite");
         int _cursorIndexOfGroupId = CursorUtil.getColumnIndex(cursor, "groupId");
         int _cursorIndexOfIndexFirst = CursorUtil.getColumnIndex(cursor, "indexFirst");
         int _cursorIndexOfIndexLast = CursorUtil.getColumnIndex(cursor, "indexLast");
         int _cursorIndexOfIndexFirstPronunciation = CursorUtil.getColumnIndex(cursor, "indexFirstPronunciation");
         int _cursorIndexOfIndexLastPronunciation = CursorUtil.getColumnIndex(cursor, "indexLastPronunciation");
         String _tmpId;
         // Every String read has two guards: the column must be present, and its value must not be
         // NULL. Failing either gives null. The -1 test comes first, so isNull is never called
         // with a position that is not in the cursor.
         if (_cursorIndexOfId != -1 && !cursor.isNull(_cursorIndexOfId)) {
            _tmpId = cursor.getString(_cursorIndexOfId);
         } else {
            _tmpId = null;
         }

         String _tmpImUser;
         if (_cursorIndexOfImUser != -1 && !cursor.isNull(_cursorIndexOfImUser)) {
            _tmpImUser = cursor.getString(_cursorIndexOfImUser);
         } else {
            _tmpImUser = null;
         }

         String _tmpFirstName;
         if (_cursorIndexOfFirstName != -1 && !cursor.isNull(_cursorIndexOfFirstName)) {
            _tmpFirstName = cursor.getString(_cursorIndexOfFirstName);
         } else {
            _tmpFirstName = null;
         }

         String _tmpLastName;
         if (_cursorIndexOfLastName != -1 && !cursor.isNull(_cursorIndexOfLastName)) {
            _tmpLastName = cursor.getString(_cursorIndexOfLastName);
         } else {
            _tmpLastName = null;
         }

         String _tmpOtherName;
         if (_cursorIndexOfOtherName != -1 && !cursor.isNull(_cursorIndexOfOtherName)) {
            _tmpOtherName = cursor.getString(_cursorIndexOfOtherName);
         } else {
            _tmpOtherName = null;
         }

         String _tmpFullName;
         if (_cursorIndexOfFullName != -1 && !cursor.isNull(_cursorIndexOfFullName)) {
            _tmpFullName = cursor.getString(_cursorIndexOfFullName);
         } else {
            _tmpFullName = null;
         }

         String _tmpFirstNamePronunciation;
         if (_cursorIndexOfFirstNamePronunciation != -1 && !cursor.isNull(_cursorIndexOfFirstNamePronunciation)) {
            _tmpFirstNamePronunciation = cursor.getString(_cursorIndexOfFirstNamePronunciation);
         } else {
            _tmpFirstNamePronunciation = null;
         }

         String _tmpLastNamePronunciation;
         if (_cursorIndexOfLastNamePronunciation != -1 && !cursor.isNull(_cursorIndexOfLastNamePronunciation)) {
            _tmpLastNamePronunciation = cursor.getString(_cursorIndexOfLastNamePronunciation);
         } else {
            _tmpLastNamePronunciation = null;
         }

         String _tmpNameTitle;
         if (_cursorIndexOfNameTitle != -1 && !cursor.isNull(_cursorIndexOfNameTitle)) {
            _tmpNameTitle = cursor.getString(_cursorIndexOfNameTitle);
         } else {
            _tmpNameTitle = null;
         }

         String _tmpCompany;
         if (_cursorIndexOfCompany != -1 && !cursor.isNull(_cursorIndexOfCompany)) {
            _tmpCompany = cursor.getString(_cursorIndexOfCompany);
         } else {
            _tmpCompany = null;
         }

         String _tmpDepartment;
         if (_cursorIndexOfDepartment != -1 && !cursor.isNull(_cursorIndexOfDepartment)) {
            _tmpDepartment = cursor.getString(_cursorIndexOfDepartment);
         } else {
            _tmpDepartment = null;
         }

         String _tmpJobTitle;
         if (_cursorIndexOfJobTitle != -1 && !cursor.isNull(_cursorIndexOfJobTitle)) {
            _tmpJobTitle = cursor.getString(_cursorIndexOfJobTitle);
         } else {
            _tmpJobTitle = null;
         }

         String _tmpEmployeeType;
         if (_cursorIndexOfEmployeeType != -1 && !cursor.isNull(_cursorIndexOfEmployeeType)) {
            _tmpEmployeeType = cursor.getString(_cursorIndexOfEmployeeType);
         } else {
            _tmpEmployeeType = null;
         }

         String _tmpFaculty;
         if (_cursorIndexOfFaculty != -1 && !cursor.isNull(_cursorIndexOfFaculty)) {
            _tmpFaculty = cursor.getString(_cursorIndexOfFaculty);
         } else {
            _tmpFaculty = null;
         }

         String _tmpStudentProgram;
         if (_cursorIndexOfStudentProgram != -1 && !cursor.isNull(_cursorIndexOfStudentProgram)) {
            _tmpStudentProgram = cursor.getString(_cursorIndexOfStudentProgram);
         } else {
            _tmpStudentProgram = null;
         }

         String _tmpStudentYear;
         if (_cursorIndexOfStudentYear != -1 && !cursor.isNull(_cursorIndexOfStudentYear)) {
            _tmpStudentYear = cursor.getString(_cursorIndexOfStudentYear);
         } else {
            _tmpStudentYear = null;
         }

         String _tmpStudentLevel;
         if (_cursorIndexOfStudentLevel != -1 && !cursor.isNull(_cursorIndexOfStudentLevel)) {
            _tmpStudentLevel = cursor.getString(_cursorIndexOfStudentLevel);
         } else {
            _tmpStudentLevel = null;
         }

         String _tmpPhoneNumber;
         if (_cursorIndexOfPhoneNumber != -1 && !cursor.isNull(_cursorIndexOfPhoneNumber)) {
            _tmpPhoneNumber = cursor.getString(_cursorIndexOfPhoneNumber);
         } else {
            _tmpPhoneNumber = null;
         }

         String _tmpMobileNumber;
         if (_cursorIndexOfMobileNumber != -1 && !cursor.isNull(_cursorIndexOfMobileNumber)) {
            _tmpMobileNumber = cursor.getString(_cursorIndexOfMobileNumber);
         } else {
            _tmpMobileNumber = null;
         }

         String _tmpOtherNumber;
         if (_cursorIndexOfOtherNumber != -1 && !cursor.isNull(_cursorIndexOfOtherNumber)) {
            _tmpOtherNumber = cursor.getString(_cursorIndexOfOtherNumber);
         } else {
            _tmpOtherNumber = null;
         }

         String _tmpSmsNumber;
         if (_cursorIndexOfSmsNumber != -1 && !cursor.isNull(_cursorIndexOfSmsNumber)) {
            _tmpSmsNumber = cursor.getString(_cursorIndexOfSmsNumber);
         } else {
            _tmpSmsNumber = null;
         }

         String _tmpFax;
         if (_cursorIndexOfFax != -1 && !cursor.isNull(_cursorIndexOfFax)) {
            _tmpFax = cursor.getString(_cursorIndexOfFax);
         } else {
            _tmpFax = null;
         }

         String _tmpEmail;
         if (_cursorIndexOfEmail != -1 && !cursor.isNull(_cursorIndexOfEmail)) {
            _tmpEmail = cursor.getString(_cursorIndexOfEmail);
         } else {
            _tmpEmail = null;
         }

         String _tmpLocation;
         if (_cursorIndexOfLocation != -1 && !cursor.isNull(_cursorIndexOfLocation)) {
            _tmpLocation = cursor.getString(_cursorIndexOfLocation);
         } else {
            _tmpLocation = null;
         }

         String _tmpBuddy;
         if (_cursorIndexOfBuddy != -1 && !cursor.isNull(_cursorIndexOfBuddy)) {
            _tmpBuddy = cursor.getString(_cursorIndexOfBuddy);
         } else {
            _tmpBuddy = null;
         }

         String _tmpRingType;
         if (_cursorIndexOfRingType != -1 && !cursor.isNull(_cursorIndexOfRingType)) {
            _tmpRingType = cursor.getString(_cursorIndexOfRingType);
         } else {
            _tmpRingType = null;
         }

         String _tmpRecordType;
         if (_cursorIndexOfRecordType != -1 && !cursor.isNull(_cursorIndexOfRecordType)) {
            _tmpRecordType = cursor.getString(_cursorIndexOfRecordType);
         } else {
            _tmpRecordType = null;
         }

         String _tmpRecordOwner;
         if (_cursorIndexOfRecordOwner != -1 && !cursor.isNull(_cursorIndexOfRecordOwner)) {
            _tmpRecordOwner = cursor.getString(_cursorIndexOfRecordOwner);
         } else {
            _tmpRecordOwner = null;
         }

         boolean _tmpIsFavorite;
         // An absent column gives false. A present column is decoded as non-zero meaning true,
         // with no isNull test.
         if (_cursorIndexOfIsFavorite != -1) {
            _tmpIsFavorite = cursor.getInt(_cursorIndexOfIsFavorite) != 0;
         } else {
            _tmpIsFavorite = false;
         }

         int _tmpGroupId;
         // An absent column gives 0, the same value a stored group 0 produces, so a caller cannot
         // tell the two cases apart from the result.
         if (_cursorIndexOfGroupId != -1) {
            _tmpGroupId = cursor.getInt(_cursorIndexOfGroupId);
         } else {
            _tmpGroupId = 0;
         }

         // The last four String columns follow the same rule as the ones above: present and not
         // NULL, otherwise null.
         String _tmpIndexFirst;
         if (_cursorIndexOfIndexFirst != -1 && !cursor.isNull(_cursorIndexOfIndexFirst)) {
            _tmpIndexFirst = cursor.getString(_cursorIndexOfIndexFirst);
         } else {
            _tmpIndexFirst = null;
         }

         String _tmpIndexLast;
         if (_cursorIndexOfIndexLast != -1 && !cursor.isNull(_cursorIndexOfIndexLast)) {
            _tmpIndexLast = cursor.getString(_cursorIndexOfIndexLast);
         } else {
            _tmpIndexLast = null;
         }

         String _tmpIndexFirstPronunciation;
         if (_cursorIndexOfIndexFirstPronunciation != -1 && !cursor.isNull(_cursorIndexOfIndexFirstPronunciation)) {
            _tmpIndexFirstPronunciation = cursor.getString(_cursorIndexOfIndexFirstPronunciation);
         } else {
            _tmpIndexFirstPronunciation = null;
         }

         String _tmpIndexLastPronunciation;
         if (_cursorIndexOfIndexLastPronunciation != -1 && !cursor.isNull(_cursorIndexOfIndexLastPronunciation)) {
            _tmpIndexLastPronunciation = cursor.getString(_cursorIndexOfIndexLastPronunciation);
         } else {
            _tmpIndexLastPronunciation = null;
         }

      // The argument order must match the PhonebookContact constructor exactly. isFavorite is 29th and
      // groupId 30th, between recordOwner and indexFirst, and every other argument is a String.
      return new PhonebookContact(_tmpId, _tmpImUser, _tmpFirstName, _tmpLastName, _tmpOtherName, _tmpFullName, _tmpFirstNamePronunciation, _tmpLastNamePronunciation, _tmpNameTitle, _tmpCompany, _tmpDepartment, _tmpJobTitle, _tmpEmployeeType, _tmpFaculty, _tmpStudentProgram, _tmpStudentYear, _tmpStudentLevel, _tmpPhoneNumber, _tmpMobileNumber, _tmpOtherNumber, _tmpSmsNumber, _tmpFax, _tmpEmail, _tmpLocation, _tmpBuddy, _tmpRingType, _tmpRecordType, _tmpRecordOwner, _tmpIsFavorite, _tmpGroupId, _tmpIndexFirst, _tmpIndexLast, _tmpIndexFirstPronunciation, _tmpIndexLastPronunciation);
   }

   /**
    * Bridge used by the insertAllAndQuery lambda. It takes the raw List and Continuation types and
    * returns the interface default's result unmodified. It adds no transaction of its own, so
    * calling it directly, outside insertAllAndQuery, runs the default without the surrounding
    * withTransaction.
    */
   public final Object replaceContactsDefault(SupportSQLiteQuery args, List toInsert, Continuation $completion) {
      return ContactDao.DefaultImpls.insertAllAndQuery(this, args, toInsert, $completion);
   }
}

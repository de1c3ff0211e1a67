/*
 * Keeps a phonebook in a local SQLite table named contacts, and each instance is both the
 * SQLiteOpenHelper for that database and one contact record whose public fields mirror the
 * columns. Three sync paths (a Volley request, a fetch listener chosen by fromLas, and an
 * encrypted socket exchange) each drop, recreate and refill the table in one transaction, then
 * notify SyncNotifier. The lookup, search, insert, update and delete methods open a handle into
 * the shared database field and close it afterwards. Many reads index cursor columns by position,
 * which ties them to the create statement's column order. Other methods build id-keyed maps from a
 * ContactsRepository instead of the table.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.welsanor.contacts.network.ContactsFetchCallbacks;
import com.welsanor.contacts.network.ContactsRequest;
import com.welsanor.contacts.network.ContactsSyncCallbacks;
import com.welsanor.contacts.refactor.data.source.ContactsRepository;
import com.welsanor.frsiplibrary.applications.FrsipApplication;
import com.welsanor.frsiplibrary.profile.Profile;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.android.volley.NetworkResponse;
import com.android.volley.DefaultRetryPolicy;

public class ContactDatabase extends SQLiteOpenHelper {

    public static String defaultAccountName;
    public static String defaultAccountType;
    public static String studentRole = "STUDENT";

    /**
     * Read by onCreate and onUpgrade to decide whether to create, or drop and recreate, the
     * contacts table. onUpgrade sets both back to false once it has run; onCreate leaves them as
     * they are.
     */
    public static boolean recreateOnUpgrade = false;
    public static boolean recreateOnCreate = false;

    /**
     * One contact's values, one field per table column. The constructor sets each to an empty
     * string because insertContact and updateContact bind them with bindString, which rejects
     * null.
     */
    public String id;
    public String firstName;
    public String lastName;
    public String otherName;
    public String nameTitle;
    public String company;
    public String department;
    public String jobTitle;
    public String phoneNumber;
    public String mobileNumber;
    public String otherNumber;
    public String smsNumber;
    public String fax;
    public String email;
    public String location;
    public String buddy;
    public String ringType;
    public String owner;
    public String recordType;
    public String recordOwner;
    public String firstNamePronunciation;
    public String lastNamePronunciation;
    public String imUser;
    public String uchatFullName;
    public String uchatEmployeeType;
    public String uchatFaculty;
    public String uchatDepartment;
    public String uchatStudyProgram;
    public String uchatStudyYear;
    public String uchatStudyLevel;

    /**
     * Holds the raw reply of the last fetchContactsFromServer call. It is replaced by its
     * decrypted text when the reply was encrypted, and is then parsed as the contact list.
     */
    public String response;
    public Socket socket = null;
    /**
     * The writer that fetchContactsFromServer sends its request through; that method opens its own
     * local Socket rather than using the socket field above.
     */
    public PrintWriter out = null;
    public DataOutputStream dOut = null;
    public DataInputStream dIn = null;
    public int count = 0;
    public int num = 0;

    /**
     * Handle shared by every instance method. Most methods assign it from getWritableDatabase, use
     * it and close it; some also set it to null afterwards, so the null checks in getAllContacts
     * and tableExists see no handle.
     */
    public SQLiteDatabase database;
    public Context context;
    public SharedPreferences myPrefs;
    public SharedPreferences.Editor prefsEditor;

    /**
     * Builds a blank contact record bound to the database file contacts at schema version 1. A
     * null context is accepted, in which case no preferences are loaded.
     */
    public ContactDatabase(Context context) {
        super(context, "contacts", null, 1);

        id = "";
        firstName = "";
        lastName = "";
        otherName = "";
        nameTitle = "";
        company = "";
        department = "";
        jobTitle = "";
        phoneNumber = "";
        mobileNumber = "";
        otherNumber = "";
        smsNumber = "";
        fax = "";
        email = "";
        location = "";
        buddy = "";
        ringType = "";
        owner = "";
        recordType = "";
        recordOwner = "";
        firstNamePronunciation = "";
        lastNamePronunciation = "";
        imUser = "";
        uchatFullName = "";
        uchatEmployeeType = "";
        uchatFaculty = "";
        uchatDepartment = "";
        uchatStudyProgram = "";
        uchatStudyYear = "";
        uchatStudyLevel = "";

        this.context = context;
        // Preferences are loaded only when a context is given, so myPrefs and prefsEditor stay
        // null for a helper built with null.
        if (context != null) {
            myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefsEditor = myPrefs.edit();
        }

    }

    /**
     * Reports whether any row's phoneNumber column equals the given string exactly. It uses a
     * separate helper, so the caller's instance and its handle are untouched. Errors are logged
     * and reported as false, the same as no match.
     */
    public static boolean hasPhoneNumber(Context context, String phoneNumber) {
        boolean res = false;

        ContactDatabase sqLiteHelper = new ContactDatabase(context);

        // Null or empty input returns false before any database is opened; the helper built above
        // opens nothing until getWritableDatabase is called.
        if (phoneNumber == null || TextUtils.isEmpty(phoneNumber))
            return false;
        Cursor cursor = null;
        try {
            sqLiteHelper.database = sqLiteHelper.getWritableDatabase();
            // Only the id column is fetched because the answer depends only on the row count. No
            // normalisation is done, so +1 555 and 1555 count as different numbers.
            cursor = sqLiteHelper.database.query("contacts", new String[]{"id"}, "phoneNumber = ?", new String[]{phoneNumber}, null, null, null);
            int count = cursor.getCount();
            res = count > 0;

        } catch (SQLException e) {
            Logger2.error(e.getMessage());
        } catch (Exception e) {
            Logger2.error(e.getMessage());
        } finally {

            if (cursor != null)
                cursor.close();
            // The handle is closed and cleared in finally, so it is released on both the success
            // path and the exception path.
            if (sqLiteHelper.database != null) {
                sqLiteHelper.database.close();
                sqLiteHelper.database = null;
            }
        }
        return res;
    }

    /**
     * Sets showHeader on each entry of an already sorted list, so the UI can draw a letter header
     * wherever the first letter changes. Each entry is compared, ignoring case, with the first
     * letter of the previous entry's display name; for example Adam, alice, Bob gives true, false,
     * true. A null or empty list is left alone.
     */
    public static void markSectionHeaders(Context con, List<ContactEntry> dataArrLs) {
        if (dataArrLs == null || dataArrLs.size() < 1)
            return;
        int len = dataArrLs.size();
        if (len < 1)
            return;
        // Holds the display name of the entry before the one being tested; the first entry always
        // gets a header.
        String prevAlpha = dataArrLs.get(0).getDisplayName(con);
        for (int i = 0; i < len; i++) {
            if (i == 0) {
                dataArrLs.get(0).showHeader = true;
            } else {
                // When the previous display name is empty there is no letter to compare, so the
                // entry gets no header. For example, an empty name followed by Carl leaves Carl
                // without one.
                if (prevAlpha.length() > 0 && !dataArrLs.get(i).getDisplayName(con).toUpperCase().startsWith(prevAlpha.toUpperCase().substring(0, 1))) {
                    dataArrLs.get(i).showHeader = true;
                } else
                    dataArrLs.get(i).showHeader = false;
                // Updated after every comparison, so each entry is compared with its immediate
                // predecessor and not with the last entry that received a header.
                prevAlpha = dataArrLs.get(i).getDisplayName(con);
            }
        }
    }

    /**
     * Compares recordOwner with the username from Profile using case-sensitive equality, so Alice
     * and alice count as different owners.
     */
    public boolean isOwnedByCurrentUser() {
        if (this.recordOwner.equals(Profile.getUsername(context)))
            return true;
        else
            return false;
    }

    /**
     * Checks sqlite_master for a table whose tbl_name equals tablename. With useReadOnly it first
     * makes sure the database field holds an open handle; without it, the query runs on whatever
     * the field already holds, so the caller must have opened it.
     */
    public final boolean tableExists(String tablename, boolean useReadOnly) {
        if (useReadOnly) {
            if (database == null || !database.isOpen()) {
                database = getReadableDatabase();
            }
            // getReadableDatabase can return a writable handle, so a handle that is not read-only
            // is closed and requested again.
            if (!database.isReadOnly()) {
                // Reopen the database in read-only mode
                database.close();
                database = getReadableDatabase();
            }
        }
        // tbl_name is matched through a bound parameter. DISTINCT merges a table and its indexes,
        // which share the same tbl_name, into one row. The cursor is closed on both outcomes.
        Cursor c = database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{String.valueOf(tablename)});
        if (c != null) {
            if (c.getCount() > 0) {
                c.close();
                return true;
            }
            c.close();
        }
        return false;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    // Setter method for Last Name
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Writes this instance's field values over the stored row with the same id; returns false if
     * anything fails.
     */
    public boolean updateSelf() {
        return updateContact(this);
    }

    /**
     * Overwrites every row whose id equals c.id with nineteen of c's fields. buddy, ringType,
     * owner, imUser and the seven uchat_ columns keep their stored values. The id is rewritten
     * with its own value, so this cannot rename a contact. Returns true once the statement has
     * run, even if no row matched, and false on any exception, which is caught without logging.
     */
    public boolean updateContact(ContactDatabase c) {
        boolean updated = false;
        try {
            database = super.getWritableDatabase();
            SQLiteStatement sql = database.compileStatement("update contacts set id=?,firstName=?,lastName=?,otherName=?,nameTitle=?,Company=?,Department=?,jobTitle=?,phoneNumber=?," +
                    "mobileNumber=?,otherNumber=?,smsNumber=?,fax=?,email=?,location=?,recordType=?,recordOwner=?,firstNamePronunciation=?, lastNamePronunciation=? where id=? ;");
            sql.clearBindings();
            // bindString throws on null, so every bound field must be non-null. The constructor's
            // empty-string defaults satisfy this until a caller assigns null, which makes the
            // method return false.
            sql.bindString(1, c.id);
            sql.bindString(2, c.firstName);
            sql.bindString(3, c.lastName);
            sql.bindString(4, c.otherName);
            sql.bindString(5, c.nameTitle);
            sql.bindString(6, c.company);
            sql.bindString(7, c.department);
            sql.bindString(8, c.jobTitle);
            sql.bindString(9, c.phoneNumber);
            sql.bindString(10, c.mobileNumber);
            sql.bindString(11, c.otherNumber);
            sql.bindString(12, c.smsNumber);
            sql.bindString(13, c.fax);
            sql.bindString(14, c.email);
            sql.bindString(15, c.location);
            sql.bindString(16, c.recordType);
            sql.bindString(17, c.recordOwner);
            sql.bindString(18, c.firstNamePronunciation);
            sql.bindString(19, c.lastNamePronunciation);
            // Parameter 20 feeds the where clause. id is not a unique key, so all rows sharing
            // that id are updated.
            sql.bindString(20, c.id);

            sql.execute();
            sql.close();
            database.close();
            updated = true;

        } catch (Exception e) {

        }
        return updated;

    }

    /**
     * Empties the contacts table but keeps its schema. Any Throwable, including a missing table,
     * gives false. The handle stays open in the database field afterwards.
     */
    public boolean deleteAll() {

        boolean deleted = false;
        try {
            database = super.getWritableDatabase();
            database.delete("contacts", null, null);
            deleted = true;

        } catch (Throwable e) {
            deleted = false;
        }
        return deleted;
    }

    public boolean deleteSelf() {

        return deleteContact(this);
    }

    /**
     * Deletes every row whose id equals c.id and reports whether at least one was removed. Unlike
     * most methods here, it catches no exceptions, so they reach the caller.
     */
    public boolean deleteContact(ContactDatabase c) {
        database = super.getWritableDatabase();

        // String.valueOf turns a null id into the text null, so a contact with a null id matches
        // only a row whose id is literally that text.
        int del = database.delete("contacts", "id = ?", new String[]{String.valueOf(c.id)});
        database.close();
        return (del > 0);

    }

    /**
     * Returns every stored contact as ContactEntry objects, sorted by the user's name-order
     * preference. It returns null when the table is empty or missing or the query fails, so
     * callers must test for null rather than for an empty list. Only id, the names, the
     * pronunciations, imUser and the seven uchat_ values are copied.
     */
    public ArrayList<ContactEntry> getAllContacts(Context activityContext) {
        Cursor cursor = null;
        ArrayList<ContactEntry> cArrLs = new ArrayList<>();

        try {
            // Any handle left open by an earlier call is closed before a fresh one is taken.
            if (database != null)
                database.close();
            database = super.getWritableDatabase();
            String orderByClause;

            // A non-zero order sorts by last name first; empty names and names not starting
            // with a letter are placed after the others
            if (AppUtils.getContactsOrderBy(activityContext) != 0) {
                // For each name column, the first CASE puts NULLs after non-NULLs. The second CASE
                // puts a tilde in front of values that do not start with an ASCII letter, and a
                // tilde sorts after every letter. For example, Zoe, anna, 3M and an empty string
                // sort as Zoe, anna, ~, ~3M, because SQLite's default binary collation puts
                // uppercase before lowercase.
                orderByClause = "order by " +
                        "case when lastNamePronunciation is null then 1 else 0 end, " +
                        "case when lastNamePronunciation glob '[A-Za-z]*' then lastNamePronunciation else '~' || lastNamePronunciation end, " +
                        "lastNamePronunciation, " +
                        "case when firstNamePronunciation is null then 1 else 0 end, " +
                        "case when firstNamePronunciation glob '[A-Za-z]*' then firstNamePronunciation else '~' || firstNamePronunciation end, " +
                        "firstNamePronunciation, " +
                        "case when lastname is null then 1 else 0 end, " +
                        "case when lastname glob '[A-Za-z]*' then lastname else '~' || lastname end, " +
                        "lastname, " +
                        "case when firstname is null then 1 else 0 end, " +
                        "case when firstname glob '[A-Za-z]*' then firstname else '~' || firstname end, " +
                        "firstname, " +
                        "case when uchat_fullname is null then 1 else 0 end, " +
                        "case when uchat_fullname glob '[A-Za-z]*' then uchat_fullname else '~' || uchat_fullname end, " +
                        "uchat_fullname asc";

            } else {
                // Same tie-breaking chain as above, with the first-name columns ahead of the
                // last-name columns; uchat_fullname is the final key in both orders.
                orderByClause = "order by " +
                        "case when firstNamePronunciation is null then 1 else 0 end, " +
                        "case when firstNamePronunciation glob '[A-Za-z]*' then firstNamePronunciation else '~' || firstNamePronunciation end, " +
                        "firstNamePronunciation, " +
                        "case when lastNamePronunciation is null then 1 else 0 end, " +
                        "case when lastNamePronunciation glob '[A-Za-z]*' then lastNamePronunciation else '~' || lastNamePronunciation end, " +
                        "lastNamePronunciation, " +
                        "case when firstname is null then 1 else 0 end, " +
                        "case when firstname glob '[A-Za-z]*' then firstname else '~' || firstname end, " +
                        "firstname, " +
                        "case when lastname is null then 1 else 0 end, " +
                        "case when lastname glob '[A-Za-z]*' then lastname else '~' || lastname end, " +
                        "lastname, " +
                        "case when uchat_fullname is null then 1 else 0 end, " +
                        "case when uchat_fullname glob '[A-Za-z]*' then uchat_fullname else '~' || uchat_fullname end, " +
                        "uchat_fullname asc";
            }
            // select * returns columns in create-statement order, which the positional reads below
            // rely on: id at 0, names at 1 and 2, pronunciations at 20 and 21, imUser at 22, and
            // the seven uchat_ columns at 23 to 29.
            cursor = database.rawQuery("select * from contacts " + orderByClause, null);
            Logger2.debug("Contact successfully fetched");
            if (cursor == null)
                return null;
            cursor.moveToFirst();
            // an empty table yields null rather than an empty list
            if (cursor.getCount() <= 0) {
                cursor.close();
                return null;
            }
            while (!cursor.isAfterLast()) {
                ContactEntry c = new ContactEntry();
                // id is copied as stored and may be null; every other field turns null into an
                // empty string.
                c.id = cursor.getString(0);
                c.firstName = cursor.getString(1) == null ? "" : cursor.getString(1);
                c.lastName = cursor.getString(2) == null ? "" : cursor.getString(2);

                c.firstNamePronunciation = cursor.getString(20) == null ? "" : cursor.getString(20);
                c.lastNamePronunciation = cursor.getString(21) == null ? "" : cursor.getString(21);
                c.imUser = cursor.getString(22) == null ? "" : cursor.getString(22);
                c.fullName = cursor.getString(23) == null ? "" : cursor.getString(23);
                c.employeeType = cursor.getString(24) == null ? "" : cursor.getString(24);
                c.faculty = cursor.getString(25) == null ? "" : cursor.getString(25);
                c.department = cursor.getString(26) == null ? "" : cursor.getString(26);
                c.studyProgram = cursor.getString(27) == null ? "" : cursor.getString(27);
                c.studyYear = cursor.getString(28) == null ? "" : cursor.getString(28);
                c.studyLevel = cursor.getString(29) == null ? "" : cursor.getString(29);
                cArrLs.add(c);
                cursor.moveToNext();
            }
            cursor.close();
            database.close();
            // Clearing the field after closing keeps the finally block below from closing it a
            // second time.
            database = null;

            Logger2.debug("Contact successfully fetched");
            return cArrLs;

        } catch (SQLException e) {
            // Every failure, including a missing table, is reported as null with nothing logged;
            // the finally block still releases the handle.
            return null;
        } catch (Exception e) {
            return null;
        } catch (Throwable e) {
            return null;
        } finally {
            // Runs on the early returns too, such as the empty-table and exception paths, where
            // the field was not cleared.
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Replaces the whole contacts table with a fresh download. With fromLas false it queues a
     * Volley request that answers with a JSON array of contact objects, and the replacement
     * happens in the response callback, after this method has returned. With fromLas true it asks
     * ContactsFetchCallbacks for an object that holds a list array.
     */
    public void syncContacts(boolean fromLas) {
        if (!fromLas) {

            final NetworkManager networkManager = NetworkManager.getInstance(context);
            final ContactsRequest.ContactsAction action = ContactsRequest.ContactsAction.PhonebookGet;
            // Marks the PhonebookGet action as pending before the request is queued.
            ContactsRequest.setActionPending(action, true);

            HashMap<String, String> params = new HashMap<>();
            // allfields=1 is added to the parameters used to build the request URL.
            params.put("allfields", "1");

            String url = ContactsRequest.buildUrl(context, action, params, null);
            Request<JSONArray> request = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray array) {
                    Logger2.debug(ContactsRequest.getActionName(action) + " response: " + array.length() + " = " + array.toString());

                    JSONArray contacts = array;
                    try {
                        // The drop, the recreate and all inserts share one transaction. A failure
                        // before setTransactionSuccessful rolls all of it back, including the
                        // DROP.
                        SQLiteDatabase db = getWritableDatabase();
                        db.beginTransaction();
                        try {
                        db.execSQL("DROP TABLE IF EXISTS contacts");
                        // This column list is repeated in the other sync paths and in onCreate and
                        // onUpgrade. The positional cursor reads across the class depend on its
                        // order, so any change has to be made in every copy.
                        db.execSQL("create table if not exists contacts" +
                                "(" +
                                "id text, " +
                                "FirstName text," +
                                "LastName text," +
                                "OtherName text," +
                                "nameTitle text," +
                                "Company text," +
                                "Department text," +
                                "JobTitle text," +
                                "PhoneNumber text," +
                                "MobileNumber text," +
                                "OtherNumber text," +
                                "SMSNumber text," +
                                "Fax text," +
                                "Email text," +
                                "Location text," +
                                "Buddy text," +
                                "RingType text," +
                                "owner text, " +
                                "recordType text, " +
                                "recordOwner text, " +
                                "firstNamePronunciation text, " +
                                "lastNamePronunciation text," +
                                "imUser text," +
                                "uchat_fullname text," +
                                "uchat_employee_type text," +
                                "uchat_faculty text," +
                                "uchat_department text," +
                                "uchat_sty_pgm text," +
                                "uchat_sty_year text," +
                                "uchat_sty_level text" +
                                ");");

                        if (contacts.length() > 0) {
                            JSONObject oo;
                            for (int i = 0; i < contacts.length(); i++) {
                                oo = contacts.getJSONObject(i);
                                Iterator<?> keys = oo.keys();
                                ContentValues values = new ContentValues();
                                while (keys.hasNext()) {
                                    String key = (String) keys.next();
                                    // Keys that ContactJsonParser does not recognise as contact
                                    // fields are skipped instead of failing the insert.
                                    if (!ContactJsonParser.isContactField(key))
                                        continue;
                                    // Each recognised key is stored under the column name the
                                    // parser maps it to. A JSON null becomes SQL NULL, and any
                                    // other value is stored as its String.valueOf text; for
                                    // example, the number 1205 is stored as the text 1205.
                                    values.put(ContactJsonParser.getColumnName(key), oo.isNull(key) ? null : String.valueOf(oo.get(key)));
                                }
                                long rowId = db.insert("contacts", null, values);
                                // insert returns -1 on failure instead of throwing. The failed row
                                // is only logged and the loop continues, so one bad object does
                                // not stop the sync.
                                if (rowId <= 0) {
                                    Logger2.debug("failed to add contact id = " + oo.get("id"));
                                }
                            }
                        }

                        db.setTransactionSuccessful();
                        } finally {
                            // endTransaction without setTransactionSuccessful rolls back, which
                            // restores the previous table if a JSONException interrupts the loop.
                            db.endTransaction();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // On a malformed response the method returns before notification, so
                        // listeners hear nothing and the first-launch flag stays set.
                        return;
                    }

                    // Reached only after a committed replacement: listeners are told the contacts
                    // changed and the first-launch flag is cleared.
                    SyncNotifier.notifyContactsUpdated(context, true);
                    AppUtils.setFirstLaunch(context, false);


                }
            }, new ContactsRequest.ContactsErrorListener(context, action) {
                // The default error handling comes from ContactsErrorListener's own
                // onErrorResponse. Nothing here changes the table, so a failed download leaves the
                // old contacts in place.
                @Override
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);
                    //super call to perform default error handling
                    NetworkResponse networkResponse = error.networkResponse;
                }
            }) {
                // Headers sent with each attempt: a form content type, the app's user agent and
                // the token from NetworkManager. The log records only that the token header was
                // set, never its value.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    Logger2.debug("Header: Content-Type = " + "application/x-www-form-urlencoded");
                    headers.put("User-Agent", NetworkManager.getUserAgent(context));
                    Logger2.debug("User-Agent: " + NetworkManager.getUserAgent(context));
                    String mobileToken = networkManager.getToken();
                    headers.put("X-frSIP-App-Token", mobileToken);
                    Logger2.debug("Header: " + "X-frSIP-Mobile" + " set");
                    return headers;
                }
            };

            // 15-second initial timeout, up to 3 retries and a backoff multiplier of 1. Volley
            // grows the timeout by the multiplier after each failure, so the attempts get 15, 30,
            // 60 and 120 seconds.
            request.setRetryPolicy(new DefaultRetryPolicy(15 * 1000, 3, 1));
            // Caching is off, so each sync goes to the server instead of reusing a cached array.
            request.setShouldCache(false);
            networkManager.addToRequestQueue(request);

            // A second request goes through ContactsSyncCallbacks alongside the Volley one. Both
            // of its listener methods are empty, so its result does not touch the table.
            ContactsSyncCallbacks.requestContacts(context, new ContactsSyncCallbacks.ContactsSyncListener() {
                @Override
                public void onSuccess(JSONArray contacts) {

                }

                @Override
                public void onFailure(String nodata) {

                }
            });
        } else {
            // Source used when fromLas is true. The response object carries the contacts in its
            // list array, and each entry's fields are copied into fixed columns instead of going
            // through ContactJsonParser.
            ContactsFetchCallbacks.requestContacts(context, new ContactsFetchCallbacks.ContactsFetchListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    JSONObject list = response;
                    try {
                        SQLiteDatabase db = getWritableDatabase();
                        db.beginTransaction();
                        try {
                        // As in the other path, the DROP is inside the transaction, so a
                        // JSONException part way through leaves the previous table intact.
                        db.execSQL("DROP TABLE IF EXISTS contacts");
                        db.execSQL("create table if not exists contacts" +
                                "(" +
                                "id text, " +
                                "FirstName text," +
                                "LastName text," +
                                "OtherName text," +
                                "nameTitle text," +
                                "Company text," +
                                "Department text," +
                                "JobTitle text," +
                                "PhoneNumber text," +
                                "MobileNumber text," +
                                "OtherNumber text," +
                                "SMSNumber text," +
                                "Fax text," +
                                "Email text," +
                                "Location text," +
                                "Buddy text," +
                                "RingType text," +
                                "owner text, " +
                                "recordType text, " +
                                "recordOwner text, " +
                                "firstNamePronunciation text, " +
                                "lastNamePronunciation text," +
                                "imUser text," +
                                "uchat_fullname text," +
                                "uchat_employee_type text," +
                                "uchat_faculty text," +
                                "uchat_department text," +
                                "uchat_sty_pgm text," +
                                "uchat_sty_year text," +
                                "uchat_sty_level text" +
                                ");");

                        // getJSONArray throws JSONException when list is missing or is not an
                        // array, which rolls the replacement back.
                        JSONArray contacts = list.getJSONArray("list");
                        if (contacts.length() > 0) {
                            ContentValues values;
                            JSONObject object;
                            for (int i = 0; i < contacts.length(); i++) {
                                object = contacts.getJSONObject(i);
                                values = new ContentValues();
                                // ssoid fills both id and imUser, so getContactById and
                                // getContactByIm find these contacts with the same value.
                                // getString throws for any missing key here, which aborts the
                                // whole sync.
                                values.put("id", object.getString("ssoid"));
                                values.put("imUser", object.getString("ssoid"));
                                values.put("uchat_fullname", object.getString("full_name"));
                                // org.json's getString returns the text null for a JSON null. For
                                // tel_no that text is replaced with an empty string; the other
                                // fields store it as it is.
                                values.put("PhoneNumber", object.getString("tel_no") != null && !object.getString("tel_no").equals("null") ? object.getString("tel_no") : "");
                                values.put("uchat_employee_type", object.getString("employee_type"));
                                values.put("uchat_faculty", object.getString("faculty_office_resrch_cntr"));
                                values.put("uchat_department", object.getString("dept_unit_code"));
                                values.put("uchat_sty_pgm", object.getString("sty_pgm"));
                                values.put("uchat_sty_year", object.getString("sty_year") != null ? object.getString("sty_year") : "");
                                values.put("uchat_sty_level", object.getString("sty_level"));
                                long rowId = db.insert("contacts", null, values);
                                if (rowId <= 0) {
                                    Logger2.debug("failed to add contact id = " + object.get("id"));
                                }
                            }
                        }
                        db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    SyncNotifier.notifyContactsUpdated(context, true);
                    AppUtils.setFirstLaunch(context, false);
                }

                @Override
                public void onFailure(String nodata) {

                }
            });
        }
    }

    /**
     * Fetches the contact list over a socket to the profile's host. It builds an XML request with
     * the stored username and password, encrypts it with AES, sends it as one line and reads until
     * the server closes the stream. It then unwraps and decrypts the reply, parses it with
     * ContactJsonParser and replaces the table. The network I/O blocks the calling thread, and any
     * exception ends the method without notifying listeners.
     */
    public void fetchContactsFromServer() {
        try {

            // The username and password are read from Profile at call time and placed inside the
            // auth element of the plain request.
            String message = "<request><auth><user>" +
                    Profile.getUsername(context) +
                    "</user><password>" +
                    Profile.getPassword(context) +
                    "</password></auth>" +
                    "<action><name>getContact</name>" +
                    "</action></request>";

            // the request carries the password, so only its action is logged
            Logger2.debug("What I'm sending:" + "getContact");


            String key = "AES_KEY_PLACEHOLDER"; // 128 bit key
            // Create key and cipher
            byte[] keyBytes = key.getBytes("UTF-8");
            // Keys longer than 16 bytes are cut to 16 and shorter ones are padded with zero bytes.
            // For example, a 20-byte key keeps its first 16 bytes, and a 10-byte key gets six
            // trailing zeros.
            byte[] desiredKey = new byte[16];
            System.arraycopy(
                    keyBytes, 0, desiredKey, 0, Math.min(keyBytes.length, 16));

            SecretKeySpec aesKey = new SecretKeySpec(desiredKey, "AES");

            // encrypt the text

            byte[] messageBytes = message.getBytes("UTF-8");

            String sRequest = "";
            // The same Cipher instance is set up again for decryption later, so the request and
            // the reply use the same key bytes and the same IV construction.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey,
                    new IvParameterSpec(new byte[16]));

            // PKCS5 padding rounds the ciphertext up to the next multiple of 16 and always adds at
            // least one byte, so both a 100-byte and a 96-byte message encrypt to 112 bytes.
            byte[] messageBytesEnc = cipher.doFinal(messageBytes);
            // NO_WRAP keeps the Base64 text on one line, because the request is sent as a single
            // println line.
            sRequest = "<request>" + "<encrypt>" + Base64.encodeToString(messageBytesEnc, Base64.NO_WRAP) + "</encrypt>" + "</request>";

            String hostName = Profile.getHost(context);
            int port = 13134;
            Socket socket = new Socket(hostName, port);

            // Each blocking read waits up to 120 seconds. A timeout raises an exception that the
            // inner catch logs, and response keeps whatever it held before.
            socket.setSoTimeout(120000);


            try {

                // With autoflush set to true, println flushes the writer; the explicit flush
                // afterwards does it again.
                out = new PrintWriter(new BufferedWriter(
                        new OutputStreamWriter(socket.getOutputStream())), true);

                Logger2.debug("In/Out created");
                // sending a request
                if (!out.checkError()) {
                    // The request is written only while the writer reports no error; println adds
                    // the line separator after it.
                    out.println(sRequest);
                    out.flush();
                    Logger2.debug("Sent Message");
                }


                // receiving the response

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[32768];
                int iBytesRead = 0;
                // Reads until the server closes its side, when read returns -1. The reply builds
                // up in memory, at most 32 KiB per read.
                while (true) {
                    iBytesRead = socket.getInputStream().read(buffer, 0, buffer.length);
                    if (iBytesRead == -1)
                        break;
                    baos.write(buffer, 0, iBytesRead);
                }

                // The bytes are turned into text with the platform default charset.
                this.response = new String(baos.toByteArray());
                Logger2.debug("Received Message: " + this.response);

            } catch (Exception e1) {
                // I/O errors are only logged here; the code after finally still runs on whatever
                // response holds.
                Logger2.logException(e1);
            } finally {
                //clean up
                out.flush();
                out.close();
                socket.close();
                Logger2.debug("Socket Closed");
            }

            // Removes the first 10 and the last 11 characters as the reply's outer wrapper. A
            // reply shorter than 21 characters throws StringIndexOutOfBoundsException, which the
            // outer catch handles.
            String subString = response.substring(10);
            String finalString = subString.substring(0, subString.length() - 11);
            // an encrypted response is wrapped in <encrypt> tags
            if (finalString.contains("<encrypt>")) {
                // Strips the 9-character opening tag and the 10-character closing tag; for
                // example, <encrypt>QUJD</encrypt> becomes QUJD.
                subString = finalString.substring(9);
                finalString = subString.substring(0, subString.length() - 10);
                // decrypt
                byte[] initializationVector = new byte[16];

                // Decrypts with the same 16 key bytes and an IV built the same way as for the
                // request.
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(desiredKey, "AES"),
                        new IvParameterSpec(initializationVector));

                // Base64.DEFAULT accepts line breaks in the reply. A wrong key or damaged text
                // makes doFinal throw, which ends the method in the outer catch.
                byte[] decrypted = cipher.doFinal(Base64.decode(finalString, Base64.DEFAULT));

                response = new String(decrypted);
            }
            Logger2.debug("after decrypted response");

            // Whether it was decrypted or not, the reply text is parsed into RemoteContact
            // objects.
            ContactJsonParser jParser = new ContactJsonParser();

            List<RemoteContact> rCArrLs = jParser.parseContacts(new StringReader(response));
            // An empty parse result leaves the table as it is, yet listeners are still notified
            // below.
            if (rCArrLs.size() > 0) {
                SQLiteDatabase db = super.getWritableDatabase();
                // The drop, the recreate and the inserts run in one transaction, committed by
                // setTransactionSuccessful and endTransaction after the loop.
                db.beginTransaction();

                // First we have to delete all contacts from table
                db.execSQL("DROP TABLE IF EXISTS contacts");
                //recreate the table
                db.execSQL("create table if not exists contacts" +
                        "(" +
                        "id text, " +
                        "FirstName text," +
                        "LastName text," +
                        "OtherName text," +
                        "nameTitle text," +
                        "Company text," +
                        "Department text," +
                        "JobTitle text," +
                        "PhoneNumber text," +
                        "MobileNumber text," +
                        "OtherNumber text," +
                        "SMSNumber text," +
                        "Fax text," +
                        "Email text," +
                        "Location text," +
                        "Buddy text," +
                        "RingType text," +
                        "owner text, " +
                        "recordType text, " +
                        "recordOwner text, " +
                        "firstNamePronunciation text, " +
                        "lastNamePronunciation text," +
                        "imUser text," +
                        "uchat_fullname text," +
                        "uchat_employee_type text," +
                        "uchat_faculty text," +
                        "uchat_department text," +
                        "uchat_sty_pgm text," +
                        "uchat_sty_year text," +
                        "uchat_sty_level text" +
                        ");");

                // Fills nineteen columns. buddy, ringType, owner, imUser and the uchat_ columns
                // stay NULL for contacts from this source, so getContactByIm cannot find them.
                SQLiteStatement sql = db.compileStatement("insert into contacts" +
                        "(" +
                        "id," +
                        "firstName," +
                        "lastName," +
                        "otherName," +
                        "nameTitle," +
                        "Company," +
                        "Department," +
                        "jobTitle," +
                        "phoneNumber," +
                        "mobileNumber," +
                        "otherNumber," +
                        "smsNumber," +
                        "fax," +
                        "email," +
                        "location," +
                        "recordType," +
                        "recordOwner," +
                        "firstNamePronunciation," +
                        " lastNamePronunciation" +
                        ") values " +
                        "(" +
                        "?," +
                        "?," +
                        "?," +
                        "?," +
                        "?," +
                        "?," +
                        "?," +
                        "?," +
                        "?," +
                        "?," +
                        "?," +
                        "?," +
                        "?," +
                        "?," +
                        "?," +
                        "?," +
                        "?," +
                        "?," +
                        "?" +
                        ");");

                for (RemoteContact rc : rCArrLs) {
                    // clearBindings resets the compiled statement so each contact starts from
                    // empty bindings. bindString throws for a null getter result, which stops the
                    // whole batch.
                    sql.clearBindings();
                    sql.bindString(1, rc.getId());
                    sql.bindString(2, rc.getFirstName());
                    sql.bindString(3, rc.getLastName());
                    sql.bindString(4, rc.getOtherName());
                    sql.bindString(5, rc.getNameTitle());
                    sql.bindString(6, rc.getCompany());
                    sql.bindString(7, rc.getDepartment());
                    sql.bindString(8, rc.getJobTitle());
                    sql.bindString(9, rc.getPhoneNumber());
                    sql.bindString(10, rc.getMobileNumber());
                    sql.bindString(11, rc.getOtherNumber());
                    sql.bindString(12, rc.getSmsNumber());
                    sql.bindString(13, rc.getFax());
                    sql.bindString(14, rc.getEmail());
                    sql.bindString(15, rc.getLocation());
                    sql.bindString(16, rc.getRecordType());
                    sql.bindString(17, rc.getRecordOwner());
                    sql.bindString(18, rc.getFirstNamePronunciation());
                    sql.bindString(19, rc.getLastNamePronunciation());
                    sql.execute();

                }
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        SyncNotifier.notifyContactsUpdated(context, true);
        AppUtils.setFirstLaunch(context, false);
    }

    /**
     * Looks up a display name for a number or IM user. It uses the first matching row's
     * uchat_fullname if that is non-empty, otherwise the first and last name in the preferred
     * order. With no match the result is an empty string, not the number.
     */
    public String getNameByNumber(String phoneno) {
        String name = "";
        Cursor cursor = null;
        try {
            database = super.getWritableDatabase();

            // DISTINCT is used, with the three name columns passed as one projection string that
            // SQLite reads as three columns.
            cursor = database.query(
                    true,
                    "contacts",
                    new String[]{"firstName, lastName, uchat_fullname"},
                    "PhoneNumber like ? or MobileNumber like ? or OtherNumber like ? or imUser like ? or SmsNumber like ?",
                    new String[]{phoneno, phoneno, phoneno, phoneno, phoneno},
                    null, null, null, null);

            String fname = "";
            String lname = "";

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    fname = cursor.getString(0) == null ? "" : cursor.getString(0);
                    lname = cursor.getString(1) == null ? "" : cursor.getString(1);
                    name = cursor.getString(2) == null ? "" : cursor.getString(2);

                    // Fallback example: first name Ann and last name Lee give Ann Lee in order 0
                    // and Lee Ann otherwise. Two empty names give a single space.
                    if (name.isEmpty()) {
                        // order 0 puts the first name first
                        if (AppUtils.getContactsOrderBy(context) == 0) {
                            name = fname + " " + lname;
                        }
                        // otherwise the last name comes first
                        else {
                            name = lname + " " + fname;
                        }
                    }
                }
            }
            if (cursor != null && !cursor.isClosed())
                cursor.close();
            database.close();
            database = null;
            // Html.fromHtml removes markup and decodes entities, so Smith &amp; Co becomes Smith &
            // Co. The result replaces phoneno, which is the value returned.
            phoneno = Html.fromHtml(name).toString();
        } catch (Exception e) {
        }
        // on failure the given number is returned unchanged
        return phoneno;
    }

    /**
     * Decodes HTML in the first name for display; null or empty gives an empty string.
     */
    public String getFirstNameText() {
        return firstName == null || firstName.isEmpty() ? "" : Html.fromHtml(firstName).toString();
    }

    /**
     * Returns full ContactDatabase records that contain searchTerm as a substring in any of 26
     * columns, or 27 with imuser when messaging is enabled, ordered by name preference. It returns
     * null when the table does not exist and every row for an empty term. Each result is itself a
     * helper instance bound to the same context.
     */
    public List<ContactDatabase> searchContacts(String searchTerm) {
        if (!tableExists("contacts", true))
            return null;
        List<ContactDatabase> displayedContact = new ArrayList<>();
        boolean searchByIMEnabled = AppUtils.isMessagingEnabled(context);
        database = super.getWritableDatabase();
        // Wrapping the term in % lets LIKE match anywhere in a value, ignoring case for ASCII
        // letters; searchTerm must be non-null.
        String like = "%" + searchTerm + "%";
        String selection = null;

        String[] selectionArgs = null;
        String orderByClause = "";

        // order 0 puts the first name first
        if (AppUtils.getContactsOrderBy(context) == 0) {
            orderByClause = "firstname, lastname, uchat_fullname asc";
        }
        // otherwise the last name comes first
        else {
            orderByClause = "lastname, firstname, uchat_fullname asc";
        }

        if (!searchTerm.equals("")) {
            StringBuilder selectionBuilder = new StringBuilder();
            // 26 placeholders; the argument arrays below must keep the same count.
            selectionBuilder.append("id like ? or firstname like ? or lastname like ? or othername like ? or nametitle like ? " +
                    " or company like ? or department like ? or jobtitle like ? or phonenumber like ? or mobilenumber like ? " +
                    "or othernumber like ? or smsnumber like ? or fax like ? or email like ? or location like ? or buddy like ? " +
                    "or ringtype like ? or firstnamepronunciation like ? or lastnamepronunciation like ?" +
                    "or uchat_fullname like ?" +
                    "or uchat_employee_type like ?" +
                    "or uchat_faculty like ?" +
                    "or uchat_department like ?" +
                    "or uchat_sty_pgm like ?" +
                    "or uchat_sty_year like ?" +
                    "or uchat_sty_level like ?");

            // imuser is searched only when messaging is enabled, which adds a 27th placeholder.
            if (searchByIMEnabled) {
                selectionBuilder.append(" or imuser like ?");
            }

            selection = selectionBuilder.toString();

            // 19 + 7 arguments cover the 26 base placeholders, and the extra one in this branch
            // covers imuser.
            if (searchByIMEnabled) {
                selectionArgs = new String[]{like, like, like, like, like, like, like, like, like, like, like, like, like, like, like, like, like, like, like,
                        /*additional ones for uchat start*/
                        like, like, like, like, like, like, like,
                        like
                };
            } else {
                selectionArgs = new String[]{like, like, like, like, like, like, like, like, like, like, like, like, like, like, like, like, like, like, like,
                        /*additional ones for uchat start*/
                        like, like, like, like, like, like, like
                };
            }
        }


        // DISTINCT over all columns drops rows that are identical in every column. A null column
        // list returns the columns in table order, which the index reads below rely on.
        Cursor cursor = database.query(
                true,
                "contacts",
                null,
                selection,
                selectionArgs,
                null,
                null,
                orderByClause,
                null);
        if (cursor != null && cursor.moveToFirst()) {
            do {

                ContactDatabase c = new ContactDatabase(context);
                c.id = cursor.getString(0) == null ? "" : cursor.getString(0);
                c.firstName = cursor.getString(1) == null ? "" : cursor.getString(1);
                c.lastName = cursor.getString(2) == null ? "" : cursor.getString(2);
                c.otherName = cursor.getString(3) == null ? "" : cursor.getString(3);
                c.nameTitle = cursor.getString(4) == null ? "" : cursor.getString(4);
                c.company = cursor.getString(5) == null ? "" : cursor.getString(5);
                c.department = cursor.getString(6) == null ? "" : cursor.getString(6);
                c.jobTitle = cursor.getString(7) == null ? "" : cursor.getString(7);
                c.phoneNumber = cursor.getString(8) == null ? "" : cursor.getString(8);
                c.mobileNumber = cursor.getString(9) == null ? "" : cursor.getString(9);
                c.otherNumber = cursor.getString(10) == null ? "" : cursor.getString(10);
                c.smsNumber = cursor.getString(11) == null ? "" : cursor.getString(11);
                c.fax = cursor.getString(12) == null ? "" : cursor.getString(12);
                c.email = cursor.getString(13) == null ? "" : cursor.getString(13);
                c.location = cursor.getString(14) == null ? "" : cursor.getString(14);

                // Indices 15 to 17 (Buddy, RingType, owner) are skipped; 18 and 19 are recordType
                // and recordOwner in table order.
                c.recordType = cursor.getString(18) == null ? "" : cursor.getString(18);
                c.recordOwner = cursor.getString(19) == null ? "" : cursor.getString(19);
                c.firstNamePronunciation = cursor.getString(20) == null ? "" : cursor.getString(20);
                c.lastNamePronunciation = cursor.getString(21) == null ? "" : cursor.getString(21);

                c.uchatFullName = cursor.getString(23) == null ? "" : cursor.getString(23);
                c.uchatEmployeeType = cursor.getString(24) == null ? "" : cursor.getString(24);
                c.uchatFaculty = cursor.getString(25) == null ? "" : cursor.getString(25);
                c.uchatDepartment = cursor.getString(26) == null ? "" : cursor.getString(26);
                c.uchatStudyProgram = cursor.getString(27) == null ? "" : cursor.getString(27);
                c.uchatStudyYear = cursor.getString(28) == null ? "" : cursor.getString(28);
                c.uchatStudyLevel = cursor.getString(29) == null ? "" : cursor.getString(29);
                // imUser is read from index 22 whether or not messaging search is enabled.
                c.imUser = cursor.getString(22) == null ? "" : cursor.getString(22);
                displayedContact.add(c);

            } while (cursor.moveToNext());
        }

        if (cursor != null && !cursor.isClosed())
            cursor.close();
        database.close();
        return displayedContact;
    }

    /**
     * Maps each contact id to a field map, for the repository contacts that
     * searchImAndSmsUsersJava returns for searchTerm. Each inner map has id and fullName, plus IM,
     * SMS, Mobile, Phone and Other only when the contact has that value. Returns an empty map when
     * DeviceFeatures.usesLocalContacts is true.
     */
    public Map<String, Map<String, String>> getContactMapByRepository(FrsipApplication frsipApplication, String searchTerm) {
        Map<String, Map<String, String>> contacts = new HashMap<>();
        if (DeviceFeatures.usesLocalContacts()) {
            return contacts;
        }
        ContactsRepository contactsRepository = ContactsRepository.createInstance(frsipApplication, frsipApplication);

        List<PhonebookContact> repoContactEntries = DeviceFeatures.usesUnifiedSearch(frsipApplication) ? contactsRepository.searchImAndSmsUsersJava(searchTerm) :
                contactsRepository.searchImAndSmsUsersJava(searchTerm);
        for (PhonebookContact eachContact : repoContactEntries) {
            Map<String, String> item = new HashMap<String, String>();
            String id = eachContact.getId();

            item.put("id", id);
            item.put("fullName", eachContact.getDisplayName(context));
            if (!eachContact.getImUser().isEmpty())
                item.put("IM", eachContact.getImUser());
            if (eachContact.hasSmsNumber())
                item.put("SMS", eachContact.getSmsNumber());
            if (eachContact.hasMobileNumber())
                item.put("Mobile", eachContact.getMobileNumber());
            if (eachContact.hasPhoneNumber())
                item.put("Phone", eachContact.getPhoneNumber());
            if (eachContact.hasOtherNumber())
                item.put("Other", eachContact.getOtherNumber());
            // A later contact with an id already present replaces the earlier entry, and the
            // HashMap keeps no search order.
            contacts.put(id, item);
        }
        return contacts;
    }

    /**
     * Builds the same field map for one repository contact, with a system- prefix on its id, so 42
     * becomes system-42. Returns an empty map when local contacts are used.
     */
    public Map<String, String> getSystemContact(FrsipApplication frsipApplication, String systemContactId) {
        Map<String, String> contact = new HashMap<>();
        if (DeviceFeatures.usesLocalContacts()) {
            return contact;
        }
        ContactsRepository contactsRepository = ContactsRepository.createInstance(frsipApplication, frsipApplication);
        PhonebookContact eachContact = contactsRepository.getContactById(systemContactId);
        String id = "system-" + eachContact.getId();
        contact.put("id", id);
        contact.put("fullName", eachContact.getDisplayName(context));
        if (!eachContact.getImUser().isEmpty())
            contact.put("IM", eachContact.getImUser());
        if (eachContact.hasSmsNumber())
            contact.put("SMS", eachContact.getSmsNumber());
        if (eachContact.hasMobileNumber())
            contact.put("Mobile", eachContact.getMobileNumber());
        if (eachContact.hasPhoneNumber())
            contact.put("Phone", eachContact.getPhoneNumber());
        if (eachContact.hasOtherNumber())
            contact.put("Other", eachContact.getOtherNumber());
        return contact;
    }

    /**
     * Scans the native contacts for the one whose contact_id equals nativeContactId. It returns
     * that contact's id with a native- prefix, its display name and the numbers from
     * getNumbersOfNativeContactAsync. Returns an empty map when none matches; nativeContactId must
     * be non-null.
     */
    public Map<String, String> getNativeContact(FrsipApplication frsipApplication, String nativeContactId) {
        Map<String, String> contact = new HashMap<>();
        ContactsRepository contactsRepository = ContactsRepository.createInstance(frsipApplication, frsipApplication);
        // The no-argument ContactQuery is used to walk the native contacts; the matching happens
        // in this loop, not in the query.
        ContactQuery contactQuery = new ContactQuery();
        Cursor cursor = contactsRepository.searchNativeContacts(contactQuery).getData();
        while (cursor.moveToNext()) {
            int columnIndexContactId = cursor.getColumnIndex("contact_id");
            // Rows without a contact_id column are skipped.
            if (columnIndexContactId < 0) continue;
            String nativeId = cursor.getString(columnIndexContactId);
            if (!nativeContactId.equals(nativeId))
                continue;
            String id = "native-" + nativeId;
            contact.put("id", id);

            int columnIndexName = cursor.getColumnIndex("display_name");
            if (columnIndexName >= 0)
                contact.put("fullName", cursor.getString(columnIndexName));
            // The repository's number entries are merged into the result map.
            Map<String, String> contactMap = contactsRepository.getNumbersOfNativeContactAsync(nativeId).getData();
            contact.putAll(contactMap);
            // Stops at the first match and then closes the cursor.
            break;
        }
        cursor.close();

        return contact;
    }

    /**
     * Returns one map per native contact matching searchTerm, with fullName, a native-prefixed id
     * and the contact's numbers. Rows without a contact_id column get no id and no numbers.
     */
    public List<Map<String, String>> getNativeContacts(FrsipApplication frsipApplication, String searchTerm) {
        List<Map<String, String>> repoContacts = new ArrayList<>();

        ContactsRepository contactsRepository = ContactsRepository.createInstance(frsipApplication, frsipApplication);
        ContactQuery contactQuery = new ContactQuery(searchTerm, new HashSet<>(), -1);
        Cursor cursor = contactsRepository.searchNativeContacts(contactQuery).getData();
        while (cursor.moveToNext()) {
            Map<String, String> repoContact = new HashMap<>();
            int columnIndexName = cursor.getColumnIndex("display_name");
            if (columnIndexName >= 0) {
                repoContact.put("fullName", cursor.getString(columnIndexName));
            }
            int columnIndexContactId = cursor.getColumnIndex("contact_id");
            if (columnIndexContactId >= 0) {
                repoContact.put("id", "native-" + cursor.getString(columnIndexContactId));
                Map<String, String> contactMap = contactsRepository.getNumbersOfNativeContactAsync(cursor.getString(columnIndexContactId)).getData();
                repoContact.putAll(contactMap);
            }
            repoContacts.add(repoContact);
        }
        cursor.close();

        return repoContacts;
    }

    /**
     * Returns contacts keyed by id, each mapped to id, fullName and IM. When usesLocalContacts is
     * false they come from the repository; otherwise they come from the local table, where only
     * rows with a non-null imuser qualify. The local path returns null if the table does not
     * exist.
     */
    public Map<String, Map<String, String>> getImContactMap(FrsipApplication frsipApplication, String searchTerm) {
        if (!DeviceFeatures.usesLocalContacts()) {
            ContactsRepository contactsRepository = ContactsRepository.createInstance(frsipApplication, frsipApplication);

            // Unified search uses searchImAndSmsUsersJava; otherwise searchImUsersJava is used.
            List<PhonebookContact> repoContacts = DeviceFeatures.usesUnifiedSearch(frsipApplication) ? contactsRepository.searchImAndSmsUsersJava(searchTerm) :
                    contactsRepository.searchImUsersJava(searchTerm);

            Map<String, Map<String, String>> imContacts = new HashMap<>();
            for (PhonebookContact contact : repoContacts) {
                Map<String, String> item = new HashMap<>();
                String id = contact.getId();
                item.put("id", id);
                item.put("fullName", contact.getDisplayName(context));
                // IM is put even when it is empty, unlike getContactMapByRepository, which adds it
                // only when present.
                item.put("IM", contact.getImUser());
                imContacts.put(id, item);

            }
            return imContacts;
        }

        String fname, lname, id, name, accountId;
        if (!tableExists("contacts", true))
            return null;

        database = super.getWritableDatabase();
        // The char literals join with the String as text, giving %term% as in the other searches.
        String like = '%' + searchTerm + '%';
        String selection = null;

        String[] selectionArgs = null;
        String orderByClause = "";

        // order 0 puts the first name first
        if (AppUtils.getContactsOrderBy(context) == 0) {
            orderByClause = "firstname, lastname, uchat_fullname asc";
        }
        // otherwise the last name comes first
        else {
            orderByClause = "lastname, firstname, uchat_fullname asc";
        }

        Map<String, Map<String, String>> imContacts = new HashMap<>();
        if (!searchTerm.equals("")) {
            // imuser is not null is joined by AND to 27 substring matches, so results always have
            // an IM account. The parentheses keep the ORs inside that condition.
            selection = "imuser is not null and (" +
                    "id like ? " +
                    "or firstname like ? " +
                    "or lastname like ? " +
                    "or othername like ? " +
                    "or nametitle like ? " +
                    " or company like ? " +
                    "or department like ? " +
                    "or jobtitle like ? " +
                    "or phonenumber like ? " +
                    "or mobilenumber like ? " +
                    "or othernumber like ? " +
                    "or smsnumber like ? " +
                    "or fax like ? " +
                    "or email like ? " +
                    "or location like ? " +
                    "or buddy like ? " +
                    "or ringtype like ? " +
                    "or imuser like ? " +
                    "or firstnamepronunciation like ? " +
                    "or lastnamepronunciation like ? " +
                    "or uchat_fullname like ? " +
                    "or uchat_employee_type like ? " +
                    "or uchat_faculty like ? " +
                    "or uchat_department like ? " +
                    "or uchat_sty_pgm like ? " +
                    "or uchat_sty_year like ? " +
                    "or uchat_sty_level like ?" +
                    ")";

            // 20 + 7 = 27 arguments, one per placeholder above.
            selectionArgs = new String[]{
                    like,
                    like,
                    like,
                    like,
                    like,
                    like,
                    like,
                    like,
                    like,
                    like,
                    like,
                    like,
                    like,
                    like,
                    like,
                    like,
                    like,
                    like,
                    like,
                    like,
                    /*additional ones for uchat start*/
                    like,
                    like,
                    like,
                    like,
                    like,
                    like,
                    like
            };


        } else {
            // An empty term lists every contact that has an IM user.
            selection = "imuser is not null";
        }

        // Only five columns are read, at positions 0 to 4 in this projection's order.
        Cursor cursor = database.query(
                true,
                "contacts",
                new String[]{"id", "firstname", "lastname", "imuser", "uchat_fullname"},
                selection,
                selectionArgs,
                null, null, orderByClause, null);


        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Map<String, String> item = new HashMap<>();
                    id = cursor.getString(0);
                    // Non-null names get a trailing space for joining below, so Ann and Lee give
                    // Ann Lee with a trailing space in order 0.
                    fname = cursor.getString(1) == null ? "" : cursor.getString(1) + " ";
                    lname = cursor.getString(2) == null ? "" : cursor.getString(2) + " ";
                    accountId = cursor.getString(3);
                    name = cursor.getString(4) == null ? "" : cursor.getString(4);
                    // The name columns take precedence over uchat_fullname whenever either is
                    // non-null. This holds even for an empty string, which still gives a lone
                    // space as the name.
                    if (!fname.isEmpty() || !lname.isEmpty()) {
                        // order 0 puts the first name first
                        if (AppUtils.getContactsOrderBy(context) == 0) {
                            name = fname + lname;
                        }
                        // otherwise the last name comes first
                        else {
                            name = lname + fname;
                        }
                    }
                    item.put("id", id);
                    item.put("fullName", name);
                    item.put("IM", accountId);
                    // Rows that share an id merge into one map entry, and the returned HashMap
                    // keeps no sort order.
                    imContacts.put(id, item);


                } while (cursor.moveToNext());
            }
        }
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        database.close();
        return imContacts;
    }

    /**
     * Decodes HTML in the last name; null or empty gives an empty string.
     */
    public String getLastNameText() {
        return lastName == null || lastName.isEmpty() ? "" : Html.fromHtml(lastName).toString();
    }

    /**
     * Runs when the database file is first created. The table is created only when a recreate flag
     * is set; otherwise the file has no table until a sync creates one, which is why the readers
     * call tableExists first. The handle is kept in the database field.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        if (ContactDatabase.recreateOnCreate || ContactDatabase.recreateOnUpgrade) {
            db.execSQL("create table if not exists contacts" +
                    "(" +
                    "id text, " +
                    "FirstName text," +
                    "LastName text," +
                    "OtherName text," +
                    "nameTitle text," +
                    "Company text," +
                    "Department text," +
                    "JobTitle text," +
                    "PhoneNumber text," +
                    "MobileNumber text," +
                    "OtherNumber text," +
                    "SMSNumber text," +
                    "Fax text," +
                    "Email text," +
                    "Location text," +
                    "Buddy text," +
                    "RingType text," +
                    "owner text, " +
                    "recordType text, " +
                    "recordOwner text, " +
                    "firstNamePronunciation text, " +
                    "lastNamePronunciation text," +
                    "imUser text," +
                    "uchat_fullname text," +
                    "uchat_employee_type text," +
                    "uchat_faculty text," +
                    "uchat_department text," +
                    "uchat_sty_pgm text," +
                    "uchat_sty_year text," +
                    "uchat_sty_level text" +
                    ");");

        }
        database = db;
    }

    /**
     * With either flag set, the table is dropped and recreated, which discards every stored
     * contact. onCreate then runs, and its create if not exists does nothing. Both flags are
     * cleared only after onCreate, so that call still sees them.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (ContactDatabase.recreateOnCreate || ContactDatabase.recreateOnUpgrade) {
            db.execSQL("DROP TABLE IF EXISTS contacts");
            db.execSQL("create table if not exists contacts" +
                    "(" +
                    "id text, " +
                    "FirstName text," +
                    "LastName text," +
                    "OtherName text," +
                    "nameTitle text," +
                    "Company text," +
                    "Department text," +
                    "JobTitle text," +
                    "PhoneNumber text," +
                    "MobileNumber text," +
                    "OtherNumber text," +
                    "SMSNumber text," +
                    "Fax text," +
                    "Email text," +
                    "Location text," +
                    "Buddy text," +
                    "RingType text," +
                    "owner text, " +
                    "recordType text, " +
                    "recordOwner text, " +
                    "firstNamePronunciation text, " +
                    "lastNamePronunciation text," +
                    "imUser text," +
                    "uchat_fullname text," +
                    "uchat_employee_type text," +
                    "uchat_faculty text," +
                    "uchat_department text," +
                    "uchat_sty_pgm text," +
                    "uchat_sty_year text," +
                    "uchat_sty_level text" +
                    ");");
        }
        onCreate(db);
        recreateOnCreate = false;
        recreateOnUpgrade = false;
    }

    /**
     * Splits searchTerm on spaces and returns the contacts where every word appears as a substring
     * in at least one of 29 columns, as ContactEntry objects in name order. id is not searched.
     * Returns an empty list when the table is missing.
     */
    public ArrayList<ContactEntry> searchByKeywords(String searchTerm) {
        if (!tableExists("contacts", true)) {
            return new ArrayList<ContactEntry>();
        }
        database = super.getWritableDatabase();

        ArrayList<ContactEntry> cArrLs = new ArrayList<>();
        ArrayList<String> searchKeywords = new ArrayList<>();
        // String.split drops trailing empty pieces but keeps the others, so ann and lee with two
        // spaces between them give ann, an empty word and lee. The empty word becomes %% and
        // matches any row with a non-null column.
        if (searchTerm.contains(" ")) {
            searchKeywords.addAll(Arrays.asList(searchTerm.split(" ")));
        } else {
            searchKeywords.add(searchTerm);
        }

        for (int i = 0; i < searchKeywords.size(); i++) {
            searchKeywords.set(i, "%" + searchKeywords.get(i) + "%");
        }
        // 29 columns; the selection repeats one placeholder per column for each keyword.
        String[] columns = {"FirstName", "LastName", "OtherName", "nameTitle", "Company", "Department", "JobTitle",
                "PhoneNumber", "MobileNumber", "OtherNumber", "SMSNumber", "Fax", "Email", "Location", "Buddy",
                "RingType", "owner", "recordType", "recordOwner", "firstNamePronunciation",
                "lastNamePronunciation", "imUser", /*additional ones for uchat start*/ "uchat_fullname",
                "uchat_employee_type",
                "uchat_faculty",
                "uchat_department",
                "uchat_sty_pgm",
                "uchat_sty_year",
                "uchat_sty_level"};

        // every keyword has to match at least one column
        final StringBuffer selectionQuery = new StringBuffer();
        List<String> selectionArgs = new ArrayList<>();
        // Example: ann lee builds (FirstName LIKE ? OR ... OR uchat_sty_level LIKE ?) AND (the
        // same for lee), with 2 × 29 = 58 arguments.
        for (int i = 0; i < searchKeywords.size(); i++) {
            selectionQuery.append("(");
            for (int j = 0; j < columns.length; j++) {
                selectionQuery.append(columns[j]);
                selectionQuery.append(" LIKE ?");
                selectionArgs.add(searchKeywords.get(i));
                if (j != columns.length - 1) {
                    selectionQuery.append(" OR ");
                }
            }
            selectionQuery.append(")");
            if (i != searchKeywords.size() - 1) {
                selectionQuery.append(" AND ");
            }
        }

        String orderByClause = "";

        // order 0 puts the first name first
        if (AppUtils.getContactsOrderBy(context) == 0) {
            orderByClause = "firstname, lastname, uchat_fullname asc";
        }
        // otherwise the last name comes first
        else {
            orderByClause = "lastname, firstname, uchat_fullname asc";
        }

        // All columns come back in table order with DISTINCT; the reads below use table positions
        // 0 to 2 and 20 to 29.
        Cursor cursor = database.query(
                true,
                "contacts",
                null,
                selectionQuery.toString(),
                selectionArgs.toArray(new String[0]),
                null,
                null,
                orderByClause,
                null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                ContactEntry c = new ContactEntry();
                c.id = cursor.getString(0);
                c.firstName = cursor.getString(1) == null ? "" : cursor.getString(1);
                c.lastName = cursor.getString(2) == null ? "" : cursor.getString(2);

                c.firstNamePronunciation = cursor.getString(20) == null ? "" : cursor.getString(20);
                c.lastNamePronunciation = cursor.getString(21) == null ? "" : cursor.getString(21);
                c.imUser = cursor.getString(22) == null ? "" : cursor.getString(22);
                c.fullName = cursor.getString(23) == null ? "" : cursor.getString(23);
                c.employeeType = cursor.getString(24) == null ? "" : cursor.getString(24);
                c.faculty = cursor.getString(25) == null ? "" : cursor.getString(25);
                c.department = cursor.getString(26) == null ? "" : cursor.getString(26);
                c.studyProgram = cursor.getString(27) == null ? "" : cursor.getString(27);
                c.studyYear = cursor.getString(28) == null ? "" : cursor.getString(28);
                c.studyLevel = cursor.getString(29) == null ? "" : cursor.getString(29);
                cArrLs.add(c);
            } while (cursor.moveToNext());

        }

        if (cursor != null && !cursor.isClosed())
            cursor.close();
        database.close();

        return cArrLs;
    }

    /**
     * Display name: uchat_fullname when it is non-empty, otherwise the first and last name joined
     * in the preferred order, trimmed and HTML-decoded.
     */
    @Override
    public String toString() {

        if (this.uchatFullName != null && !this.uchatFullName.isEmpty()) {
            return this.uchatFullName;
        }
        String fName = firstName;
        String lName = lastName;

        if (fName == null)
            fName = "";
        if (lName == null)
            lName = "";

        String name = "";
        // order 0 puts the first name first
        if (AppUtils.getContactsOrderBy(context) == 0) {
            // Order 0 example: Ann and Lee give Ann Lee. When one part is empty, trim removes the
            // leftover space, so an empty first name and Lee give Lee.
            name = (fName.length() <= 0 ? "" : fName) + " " + (lName.length() <= 0 ? "" : lName);
            name = Html.fromHtml(name.trim()).toString();
        }
        // otherwise the last name comes first
        else {
            // Other orders put the last name first, so Ann and Lee give Lee Ann.
            name = (lName.length() <= 0 ? "" : lName) + " " + (fName.length() <= 0 ? "" : fName);
            name = Html.fromHtml(name.trim()).toString();
        }

        if (name.length() < 1)
            return "";
        return name;
    }

    /**
     * Loads one contact by id into a new ContactDatabase. Returns null for a null id, for no
     * match, or for any exception. If several rows share the id, only the first is used.
     */
    public ContactDatabase getContactById(String contactId) {


        ContactDatabase cd = new ContactDatabase(context);
        try {
            if (contactId == null)
                return null;
            String q;
            boolean searchByIMEnabled = AppUtils.isMessagingEnabled(context);

            // An explicit projection, so the indices follow this list and not the table:
            // recordType at 15, the pronunciations at 17 and 18, and the uchat_ values at 19 to
            // 25.
            q = "select " +
                    "id," +
                    "firstName," +
                    "lastName," +
                    "otherName," +
                    "nameTitle," +
                    "Company," +
                    "Department," +
                    "jobTitle," +
                    "phoneNumber," +
                    "mobileNumber," +
                    "otherNumber," +
                    "smsNumber," +
                    "fax," +
                    "email," +
                    "location," +
                    "recordType," +
                    "recordOwner," +
                    "firstNamePronunciation," +
                    "lastNamePronunciation," +
                    "uchat_fullname," +
                    "uchat_employee_type," +
                    "uchat_faculty," +
                    "uchat_department," +
                    "uchat_sty_pgm," +
                    "uchat_sty_year," +
                    "uchat_sty_level " +
                    "from contacts where id = ?;";
            // With messaging enabled, imuser is added at index 26; otherwise imUser keeps its
            // empty default.
            if (searchByIMEnabled) {
                q = "select " +
                        "id," +
                        "firstName," +
                        "lastName," +
                        "otherName," +
                        "nameTitle," +
                        "Company," +
                        "Department," +
                        "jobTitle," +
                        "phoneNumber," +
                        "mobileNumber," +
                        "otherNumber," +
                        "smsNumber," +
                        "fax," +
                        "email," +
                        "location," +
                        "recordType," +
                        "recordOwner," +
                        "firstNamePronunciation," +
                        "lastNamePronunciation," +
                        "uchat_fullname," +
                        "uchat_employee_type," +
                        "uchat_faculty," +
                        "uchat_department," +
                        "uchat_sty_pgm," +
                        "uchat_sty_year," +
                        "uchat_sty_level, " +
                        "imuser " +
                        "from contacts where id = ?;";
            }
            database = super.getWritableDatabase();
            Cursor cursor = database.rawQuery(q, new String[]{contactId});
            if (cursor != null) {
                cursor.moveToFirst();
                // moveToFirst is called before the count check; with zero rows the handle is
                // closed and null is returned.
                if (cursor.getCount() > 0) {
                    cd.id = cursor.getString(0) == null ? "" : cursor.getString(0);
                    cd.firstName = cursor.getString(1) == null ? "" : cursor.getString(1);
                    cd.lastName = cursor.getString(2) == null ? "" : cursor.getString(2);
                    cd.otherName = cursor.getString(3) == null ? "" : cursor.getString(3);
                    cd.nameTitle = cursor.getString(4) == null ? "" : cursor.getString(4);
                    cd.company = cursor.getString(5) == null ? "" : cursor.getString(5);
                    cd.department = cursor.getString(6) == null ? "" : cursor.getString(6);
                    cd.jobTitle = cursor.getString(7) == null ? "" : cursor.getString(7);
                    cd.phoneNumber = cursor.getString(8) == null ? "" : cursor.getString(8);
                    cd.mobileNumber = cursor.getString(9) == null ? "" : cursor.getString(9);
                    cd.otherNumber = cursor.getString(10) == null ? "" : cursor.getString(10);
                    cd.smsNumber = cursor.getString(11) == null ? "" : cursor.getString(11);
                    cd.fax = cursor.getString(12) == null ? "" : cursor.getString(12);
                    cd.email = cursor.getString(13) == null ? "" : cursor.getString(13);
                    cd.location = cursor.getString(14) == null ? "" : cursor.getString(14);

                    cd.recordType = cursor.getString(15) == null ? "" : cursor.getString(15);
                    cd.recordOwner = cursor.getString(16) == null ? "" : cursor.getString(16);
                    cd.firstNamePronunciation = cursor.getString(17) == null ? "" : cursor.getString(17);
                    cd.lastNamePronunciation = cursor.getString(18) == null ? "" : cursor.getString(18);

                    cd.uchatFullName = cursor.getString(19) == null ? "" : cursor.getString(19);
                    cd.uchatEmployeeType = cursor.getString(20) == null ? "" : cursor.getString(20);
                    cd.uchatFaculty = cursor.getString(21) == null ? "" : cursor.getString(21);
                    cd.uchatDepartment = cursor.getString(22) == null ? "" : cursor.getString(22);
                    cd.uchatStudyProgram = cursor.getString(23) == null ? "" : cursor.getString(23);
                    cd.uchatStudyYear = cursor.getString(24) == null ? "" : cursor.getString(24);
                    cd.uchatStudyLevel = cursor.getString(25) == null ? "" : cursor.getString(25);

                    if (searchByIMEnabled)
                        cd.imUser = cursor.getString(26) == null ? "" : cursor.getString(26);
                } else {
                    cursor.close();
                    database.close();
                    database = null;
                    return null;
                }
                cursor.close();
                database.close();
                return cd;
            } else {
                return null;
            }
        } catch (Exception e) {
            // Any exception is reported as null, the same as not found.
            return null;
        }
    }

    /**
     * Loads the first contact whose imuser equals imUser exactly, with the same null-on-failure
     * rules as getContactById. Contacts inserted by fetchContactsFromServer have no imuser and are
     * never found.
     */
    public ContactDatabase getContactByIm(String imUser) {
        ContactDatabase cd = new ContactDatabase(context);
        try {
            if (imUser == null)
                return null;
            String q;

            // In this projection imuser sits at index 19, between the pronunciations and the
            // uchat_ values, so the indices differ from getContactById.
            q = "select " +
                    "id," +
                    "firstName," +
                    "lastName," +
                    "otherName," +
                    "nameTitle," +
                    "Company," +
                    "Department," +
                    "jobTitle," +
                    "phoneNumber," +
                    "mobileNumber," +
                    "otherNumber," +
                    "smsNumber," +
                    "fax," +
                    "email," +
                    "location," +
                    "recordType," +
                    "recordOwner," +
                    "firstNamePronunciation," +
                    "lastNamePronunciation," +
                    "imuser," +
                    "uchat_fullname," +
                    "uchat_employee_type," +
                    "uchat_faculty," +
                    "uchat_department," +
                    "uchat_sty_pgm," +
                    "uchat_sty_year," +
                    "uchat_sty_level " +

                    "from contacts where imuser = ?;";

            database = super.getWritableDatabase();
            Cursor cursor = database.rawQuery(q, new String[]{imUser});
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    cd.id = cursor.getString(0) == null ? "" : cursor.getString(0);
                    cd.firstName = cursor.getString(1) == null ? "" : cursor.getString(1);
                    cd.lastName = cursor.getString(2) == null ? "" : cursor.getString(2);
                    cd.otherName = cursor.getString(3) == null ? "" : cursor.getString(3);
                    cd.nameTitle = cursor.getString(4) == null ? "" : cursor.getString(4);
                    cd.company = cursor.getString(5) == null ? "" : cursor.getString(5);
                    cd.department = cursor.getString(6) == null ? "" : cursor.getString(6);
                    cd.jobTitle = cursor.getString(7) == null ? "" : cursor.getString(7);
                    cd.phoneNumber = cursor.getString(8) == null ? "" : cursor.getString(8);
                    cd.mobileNumber = cursor.getString(9) == null ? "" : cursor.getString(9);
                    cd.otherNumber = cursor.getString(10) == null ? "" : cursor.getString(10);
                    cd.smsNumber = cursor.getString(11) == null ? "" : cursor.getString(11);
                    cd.fax = cursor.getString(12) == null ? "" : cursor.getString(12);
                    cd.email = cursor.getString(13) == null ? "" : cursor.getString(13);
                    cd.location = cursor.getString(14) == null ? "" : cursor.getString(14);
                    cd.recordType = cursor.getString(15) == null ? "" : cursor.getString(15);
                    cd.recordOwner = cursor.getString(16) == null ? "" : cursor.getString(16);
                    cd.firstNamePronunciation = cursor.getString(17) == null ? "" : cursor.getString(17);
                    cd.lastNamePronunciation = cursor.getString(18) == null ? "" : cursor.getString(18);
                    cd.imUser = cursor.getString(19) == null ? "" : cursor.getString(19);
                    cd.uchatFullName = cursor.getString(20) == null ? "" : cursor.getString(20);
                    cd.uchatEmployeeType = cursor.getString(21) == null ? "" : cursor.getString(21);
                    cd.uchatFaculty = cursor.getString(22) == null ? "" : cursor.getString(22);
                    cd.uchatDepartment = cursor.getString(23) == null ? "" : cursor.getString(23);
                    cd.uchatStudyProgram = cursor.getString(24) == null ? "" : cursor.getString(24);
                    cd.uchatStudyYear = cursor.getString(25) == null ? "" : cursor.getString(25);
                    cd.uchatStudyLevel = cursor.getString(26) == null ? "" : cursor.getString(26);


                } else {
                    cursor.close();
                    database.close();
                    database = null;
                    return null;
                }
                cursor.close();
                database.close();
                return cd;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decodes HTML in uchatFullName; null or empty gives an empty string.
     */
    public String getFullNameText() {
        return uchatFullName == null || uchatFullName.isEmpty() ? "" : Html.fromHtml(uchatFullName).toString();
    }

    /**
     * Inserts this instance as a new row; no existing row is replaced.
     */
    public void saveSelf() {
        insertContact(this);
    }

    /**
     * Inserts c as a new row through a compiled statement with nineteen bound values. The table
     * has no key, so calling this twice stores two rows with the same id. buddy, ringType, owner,
     * imUser and the uchat_ columns stay NULL. Errors are logged and not passed on, so callers
     * cannot tell success from failure.
     */
    public void insertContact(ContactDatabase c) {
        try {

            database = super.getWritableDatabase();
            SQLiteStatement sql =
                    database.compileStatement("insert into contacts(id,firstName,lastName,otherName,nameTitle,Company,Department,jobTitle,phoneNumber,mobileNumber," +
                            "otherNumber,smsNumber,fax,email,location,recordType,recordOwner,firstNamePronunciation,lastNamePronunciation) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
            sql.clearBindings();
            // bindString throws on a null field, which ends the insert in the generic catch below;
            // the constructor's empty-string defaults prevent this.
            sql.bindString(1, c.id);
            sql.bindString(2, c.firstName);
            sql.bindString(3, c.lastName);
            sql.bindString(4, c.otherName);
            sql.bindString(5, c.nameTitle);
            sql.bindString(6, c.company);
            sql.bindString(7, c.department);
            sql.bindString(8, c.jobTitle);
            sql.bindString(9, c.phoneNumber);
            sql.bindString(10, c.mobileNumber);
            sql.bindString(11, c.otherNumber);
            sql.bindString(12, c.smsNumber);
            sql.bindString(13, c.fax);
            sql.bindString(14, c.email);
            sql.bindString(15, c.location);
            sql.bindString(16, c.recordType);
            sql.bindString(17, c.recordOwner);
            sql.bindString(18, c.firstNamePronunciation);
            sql.bindString(19, c.lastNamePronunciation);
            sql.execute();
            Log.println(Log.ERROR, "Insertion success", "");
            sql.close();
            database.close();
            database = null;
        } catch (SQLException e) {
            Log.println(Log.ERROR, "SQL Block", e.getMessage());
        } catch (Exception e) {
            Log.println(Log.ERROR, e.getClass().toString(), e.toString());
        }
    }
}

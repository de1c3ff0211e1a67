/*
 * Keeps the user's profile in one private SharedPreferences file through static methods that take
 * a Context. Plain settings go straight to preferences. The password and two salted MD5 hex
 * digests of it go to an EncryptedStorage built over that same file. Plain-setting reads and
 * writes pass through getPreferences, which creates both stores on first use and first moves any
 * legacy plaintext password entries into the encrypted store. setAddress is the entry point for
 * server details: it stores the raw address and derives host and port from it.
 */
package com.welsanor.frsiplibrary.profile;

import android.content.Context;
import android.content.SharedPreferences;

import com.welsanor.frsiplibrary.utilities.crypto.EncryptedStorage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.LinkedList;

import unnamed.AppUtils;
import unnamed.Logger2;
import unnamed.SharedPrefDataStorage;

public class Profile {

    private static final String APP_PREFIX = "com.welsanor.frsiplibrary.pref";
    private static final String PROFILE_ADDRESS = "com.welsanor.frsiplibrary.pref.profile.address";
    private static final String PROFILE_CALL_NOTIFY_ANNOUNCEMENT_EVENT_ID = "com.welsanor.frsiplibrary.pref.profile.annoucement_event_id";
    private static final String PROFILE_BACKUP_HOST = "com.welsanor.frsiplibrary.pref.profile.backup.host";
    private static final String PROFILE_BACKUP_SERVER_ID_V2 = "com.welsanor.frsiplibrary.pref.profile.backup.serverId.v2";
    private static final String PROFILE_FIXED_EXTENSION = "com.welsanor.frsiplibrary.pref.profile.fixed.extension";
    private static final String PROFILE_FULLNAME = "com.welsanor.frsiplibrary.pref.profile.fullname";
    private static final String PROFILE_HOST = "com.welsanor.frsiplibrary.pref.profile.host";
    private static final String PROFILE_QR_LOGIN = "com.welsanor.frsiplibrary.pref.profile.isqrlogin";
    private static final String PROFILE_LOGIN_SERVER = "com.welsanor.frsiplibrary.pref.profile.login.server";
    private static final String PROFILE_PASSWORD = "com.welsanor.frsiplibrary.pref.profile.password";
    private static final String PROFILE_MD5_PASSWORD = "com.welsanor.frsiplibrary.pref.profile.password.md5";
    private static final String PROFILE_MD5_MD5_PASSWORD = "com.welsanor.frsiplibrary.pref.profile.md5.password.md5";
    private static final String PROFILE_PORT = "com.welsanor.frsiplibrary.pref.profile.port";
    private static final String PROFILE_SERVER_ID = "com.welsanor.frsiplibrary.pref.profile.serverId";
    private static final String PROFILE_USERNAME = "com.welsanor.frsiplibrary.pref.profile.username";

    /**
     * Created lazily by ensureInitialized and shared by all callers for the life of the process.
     */
    public static SharedPreferences preferences;

    public static EncryptedStorage secureStore;
    /**
     * Starts true so the first getPreferences call checks for legacy password keys.
     * migratePasswords sets it to false afterwards.
     */
    public static boolean migrationPending = true;

    public static void setFullName(Context context, String fullName) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(PROFILE_FULLNAME, fullName);
        editor.apply();
    }

    public static void setHost(Context context, String address) {
        // Strip an optional ":port" suffix
        int index = address.indexOf(":");
        // Cuts at the first colon: "host:5060" stores "host", an address with no colon is stored
        // whole, and "" stores "".
        String host = index != -1 ? address.substring(0, index) : address;
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(PROFILE_HOST, host);
        editor.apply();
    }

    public static void setQrLogin(Context context, Boolean qr){
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(PROFILE_QR_LOGIN, qr);
        editor.apply();
    }

    public static void setLoginServer(Context context, String loginServer) {
        Logger2.debug("Setting login server in Profile: %s", loginServer);
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(PROFILE_LOGIN_SERVER, loginServer);
        editor.apply();
    }

    public static void setPassword(Context context, String password) {
        EncryptedStorage encryptedStorage = getSecureStore(context);
        encryptedStorage.putString(PROFILE_PASSWORD, password);
        // Both digests append the same fixed suffix. The second one hashes the hex of
        // md5(password) plus the suffix, rather than the password itself.
        encryptedStorage.putString(PROFILE_MD5_PASSWORD, AppUtils.md5Hex(password + "@examplecorp"));
        encryptedStorage.putString(PROFILE_MD5_MD5_PASSWORD, AppUtils.md5Hex(AppUtils.md5Hex(password) + "@examplecorp"));
    }

    public static void setPort(Context context, String s) {
        // -1 means no port, and it is kept when there is no colon or nothing after it. Example:
        // "host:5060" stores 5060, while "host" and "host:" store -1. A non-numeric suffix such as
        // "host:x" makes Integer.parseInt throw NumberFormatException before anything is written.
        int port = -1;
        int index = s.indexOf(":");
        String address = s;
        if(index != -1){
            address = address.substring(index +1);
            if(!address.isEmpty()) {
                port = Integer.parseInt(address);
            }
        }
        SharedPreferences.Editor editor = getEditor(context);
        editor.putInt(PROFILE_PORT, port);
        editor.apply();

    }

    public static void setServerId(Context context, String serverId) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(PROFILE_SERVER_ID, serverId);
        editor.apply();
    }

    public static void setUsername(Context context, String username) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(PROFILE_USERNAME, username);
        editor.apply();
    }

    public static void setCredentials(Context context, String username, String password, String address) {
        setUsername(context, username);
        setPassword(context, password);
        setAddress(context, address);
    }

    /**
     * Empties the credential, server and backup entries, and port returns to -1 through
     * setAddress(""). The QR login flag, user counters and announcement ids are left as they are.
     */
    public static void clear(Context context) {
        setUsername(context, "");
        setPassword(context, "");
        setAddress(context, "");
        setLoginServer(context, "");
        setFullName(context, "");
        setFixedExtension(context, "");
        setBackupHost(context, "");
        setServerId(context, "");
        setBackupServerIds(context, new LinkedList());
    }

    public static String getAddress(Context context) {
        return getPreferences(context).getString(PROFILE_ADDRESS, "");
    }

    public static int getUserCounter(Context context) {
        // The counter is stored under the current username as its key, so each user has a separate
        // count starting at 0. Changing the username switches to another counter.
        return getPreferences(context).getInt(getUsername(context), 0);
    }

    public static String getAnnouncementEventId(Context context) {
        String eventIdString = getPreferences(context).getString(PROFILE_CALL_NOTIFY_ANNOUNCEMENT_EVENT_ID, "");
        Logger2.tag("announcement").debug("eventIdString: %s", eventIdString);
        return eventIdString;
    }

    public static String getBackupHost(Context context) {
        return getPreferences(context).getString(PROFILE_BACKUP_HOST, "");
    }

    /**
     * Backup ids are kept as a JSON array string. An absent key or a stored JSON null gives a new
     * empty list instead of null.
     */
    public static LinkedList<String> getBackupServerIds(Context context) {
        String v2 = getPreferences(context).getString(PROFILE_BACKUP_SERVER_ID_V2, "");
        Gson g = new Gson();
        LinkedList<String> result = (LinkedList<String>)g.fromJson(v2, (new TypeToken<LinkedList<String>>(){}).getType());
        return v2.isEmpty() || result == null ? new LinkedList<>() : result;
    }

    public static String getFixedExtension(Context context) {
        return getPreferences(context).getString(PROFILE_FIXED_EXTENSION, "");
    }

    public static EncryptedStorage getSecureStore(Context context) {
        ensureInitialized(context);
        return secureStore;
    }

    public static String getFullName(Context context) {
        return getPreferences(context).getString(PROFILE_FULLNAME, "");
    }

    public static String getHost(Context context) {
        // Falls back to the full address only while the host key has never been written. After
        // setAddress or clear, the stored value wins, even when it is "".
        return !getPreferences(context).contains(PROFILE_HOST) ? Profile.getAddress(context) : getPreferences(context).getString(PROFILE_HOST, "");
    }

    public static String getLoginServer(Context context) {
        // Same fallback as getHost, keyed on the login server entry.
        return !getPreferences(context).contains(PROFILE_LOGIN_SERVER) ? Profile.getAddress(context) : getPreferences(context).getString(PROFILE_LOGIN_SERVER, "");
    }

    public static Boolean isQrLogin(Context context){
         return getPreferences(context).getBoolean(PROFILE_QR_LOGIN, false);
    }


    public static String getPassword(Context context) {
        return getSecureStore(context).getString(PROFILE_PASSWORD, "");
    }

    public static int getPort(Context context) {
        return getPreferences(context).getInt(PROFILE_PORT, -1);
    }

    /**
     * The first preference access performs the migration. After that, migratePasswords has set
     * migrationPending to false and the check is skipped.
     */
    public static SharedPreferences getPreferences(Context context) {
        ensureInitialized(context);
        if (migrationPending) {
            migratePasswords(preferences, secureStore);
        }

        return preferences;
    }


    /**
     * Callers commit edits with apply(), which writes to disk asynchronously.
     */
    public static SharedPreferences.Editor getEditor(Context context) {
        return Profile.getPreferences(context).edit();
    }

    public static String getUserAddress(Context context) {
        // Uses the full stored address, port included: username "101" with address "host:5060"
        // gives "101@host:5060".
        return Profile.getUsername(context) + "@" + Profile.getAddress(context);
    }

    public static String getUsername(Context context) {
        return getPreferences(context).getString(PROFILE_USERNAME, "");
    }

    public static boolean hasBackupServers(Context context) {
        return !Profile.getBackupServerIds(context).isEmpty();
    }

    public static void ensureInitialized(Context context) {
        // preferences must exist before secureStore, because the encrypted store is built over the
        // same preferences file.
        if (preferences == null) {
            preferences = context.getSharedPreferences(APP_PREFIX + ".profile", Context.MODE_PRIVATE);
        }
        if (Profile.secureStore == null) {
            Profile.secureStore = EncryptedStorage.factory.create(context, new SharedPrefDataStorage(preferences));
        }
    }

    public static boolean isCredentialsMissing(Context context) {
        // True when any of username, password or address is empty. The password is read from the
        // encrypted store.
        return Profile.getUsername(context).isEmpty() || Profile.getPassword(context).isEmpty() || Profile.getAddress(context).isEmpty();
    }

    /**
     * Copies whichever legacy plaintext keys exist into encryptedStorage, writing absent ones as
     * "". Only then does it remove them from preferences, so the values reach the new store before
     * the old copies go. If none of the three keys is present, it just clears migrationPending.
     */
    public static void migratePasswords(SharedPreferences preferences, EncryptedStorage encryptedStorage) {
        if(!migrationPending)
            return;
        boolean containsPassword = preferences.contains(PROFILE_PASSWORD);
        boolean containsMD5 = preferences.contains(PROFILE_MD5_PASSWORD);
        boolean containsMD5M5 = preferences.contains(PROFILE_MD5_MD5_PASSWORD);
        migrationPending = containsPassword || containsMD5 || containsMD5M5;
        if(migrationPending){
            Logger2.debug("Profile password migration in process");
            String password = preferences.getString(PROFILE_PASSWORD, "");
            String md5 = preferences.getString(PROFILE_MD5_PASSWORD, "");
            String md5md5 = preferences.getString(PROFILE_MD5_MD5_PASSWORD, "");
            encryptedStorage.putString(PROFILE_PASSWORD, password);
            encryptedStorage.putString(PROFILE_MD5_PASSWORD, md5);
            encryptedStorage.putString(PROFILE_MD5_MD5_PASSWORD, md5md5);
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(PROFILE_PASSWORD);
            editor.remove(PROFILE_MD5_PASSWORD);
            editor.remove(PROFILE_MD5_MD5_PASSWORD);
            editor.apply();
            Logger2.debug("Profile password migration process finished");
            migrationPending = false;
        }
    }

    public static void setAddress(Context context, String address) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(PROFILE_ADDRESS, address);
        editor.apply();
        // Host and port are derived after the raw address is saved, and both parse the same string
        // (see setHost and setPort).
        Profile.setHost(context, address);
        Profile.setPort(context, address);
    }

    public static void setUserCounter(Context context, int counter) {
        SharedPreferences.Editor editor = getEditor(context);
        // Writes under the username as the key, matching getUserCounter.
        editor.putInt(Profile.getUsername(context), counter);
        editor.apply();
    }

    public static void addAnnouncementEventId(Context context, String eventId) {
        // Appends the id plus a trailing comma, with no duplicate check: starting from "", adding
        // "7" gives "7," and then adding "9" gives "7,9,".
        String string = getAnnouncementEventId(context) + eventId + ",";
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(PROFILE_CALL_NOTIFY_ANNOUNCEMENT_EVENT_ID, string);
        editor.apply();
    }

    public static void setBackupHost(Context context, String backupHost) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(PROFILE_BACKUP_HOST, backupHost);
        editor.apply();
    }

    public static void setBackupServerIds(Context context, LinkedList<String> list) {
        SharedPreferences.Editor editor = getEditor(context);
        // Serialised to a JSON array, the form that getBackupServerIds parses back.
        editor.putString(PROFILE_BACKUP_SERVER_ID_V2, new Gson().toJson(list));
        editor.apply();
    }

    public static void setFixedExtension(Context context, String fixedExtension) {
        SharedPreferences.Editor editor = Profile.getEditor(context);
        editor.putString(PROFILE_FIXED_EXTENSION, fixedExtension);
        editor.apply();
    }

}

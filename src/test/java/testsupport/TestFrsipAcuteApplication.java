package testsupport;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.squareup.picasso.Picasso;
import com.welsanor.contacts.refactor.data.source.local.ContactsCorporateDatabase;
import com.welsanor.contacts.refactor.data.source.local.ContactsDatabase;
import com.welsanor.frsipacute.application.FrsipAcuteApplication;
import com.welsanor.frsiplibrary.presence.PresenceHelper;
import com.welsanor.messaging.common.Messaging;
import com.welsanor.messaging.database.MessageStatusDB;
import com.welsanor.messaging.util.XmppConnectionUtils;
import com.welsanor.messaging.v2.xmpp.XmppMessageUtils;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

import kotlin.jvm.functions.Function1;
import unnamed.ChatMessageManager;
import unnamed.MeetingDependencies;
import unnamed.NetworkManager;
import unnamed.RetrofitClient;
import unnamed.SingletonHolder;

/**
 * The shipped application for tests of the app's start: the test key store stands in for the device's
 * before it starts, and Picasso's once-a-process instance is cleared first, because Robolectric creates
 * the application once a test in one JVM; Firebase's start-up provider runs first, as on a device.
 */
public class TestFrsipAcuteApplication extends FrsipAcuteApplication {
    @Override
    public void onCreate() {
        AndroidKeyStoreForTests.install();
        try {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
            // The chat's once-a-process holders of the application context, likewise.
            Field connection = XmppConnectionUtils.class.getDeclaredField("instance");
            connection.setAccessible(true);
            connection.set(null, null);
            Field model = Messaging.class.getDeclaredField("model");
            model.setAccessible(true);
            model.set(Messaging.getInstance(), null);
            ChatMessageManager.instance = null;
            forget(XmppMessageUtils.Companion, context -> new XmppMessageUtils(context));
            forget(MessageStatusDB.Companion, context -> new MessageStatusDB(context, "message_status.db", 1));
            forget(PresenceHelper.Companion, context -> new PresenceHelper(context));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // A new process has no request queue yet: another test's (a canned server's) is dropped.
        NetworkManager.instance = null;
        // Nor the REST client, the contacts databases or the meetings repository of another test's sign-in.
        RetrofitClient.clear();
        ContactsDatabase.destroyInstance();
        ContactsCorporateDatabase.destroyInstance();
        MeetingDependencies.INSTANCE.clearRepository();
        // A device runs the manifest's providers before the application; Robolectric doesn't: Firebase's start-up.
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        super.onCreate();
    }

    /** Forgets a once-a-process holder's instance, so that the next one is made for this application. */
    private static void forget(SingletonHolder<?, Context> holder, Function1<Context, ?> creator)
            throws ReflectiveOperationException {
        Field instance = SingletonHolder.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(holder, null);
        Field make = SingletonHolder.class.getDeclaredField("creator");
        make.setAccessible(true);
        make.set(holder, creator);
    }
}

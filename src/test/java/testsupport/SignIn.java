package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.welsanor.frsipacute.activities.MainActivity;
import com.welsanor.frsipacute.activities.SplashActivity;
import com.welsanor.frsipacute.login.LoginActivity;
import com.welsanor.frsipacute.settings.ScheduleSettings;
import com.welsanor.frsipacute.services.FrsipAcuteService;
import com.welsanor.frsiplibrary.profile.Profile;
import com.welsanor.settings.data.source.remote.ScheduleRemoteDataSource;
import com.welsanor.settings.network.http.ScheduleFetcher;

import org.linphone.FragmentsAvailable;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import kotlin.jvm.functions.Function3;

import standin.RestBackend;
import unnamed.EventDispatcherManager;
import unnamed.NetworkManager;
import unnamed.RetrofitClient;
import unnamed.ScheduleRepository;
import unnamed.SingletonHolder3;
import welsanor.com.root.R;

/**
 * The app's start for tests that run a job as a user does: from the launcher, signed in through the
 * login screen against the REST stand-in, on the shipped application
 * ({@code @Config(application = TestFrsipAcuteApplication.class)}). Call {@link #tearDown()} after.
 */
public final class SignIn {
    private SignIn() {
    }

    /**
     * Opens SplashActivity, goes on to the login screen, types the backend's address, the extension
     * and the PIN, taps sign in and returns the MainActivity it lands on, set up and resumed.
     */
    public static MainActivity throughLoginScreen(RestBackend backend, String extension, String pin) {
        LoginActivity login = toLoginScreen(backend);
        type(login, backend.address(), extension, pin);
        Intent main = nextStarted(login, MainActivity.class);
        if (main == null) {
            throw new AssertionError("not signed in: " + backend.received);
        }
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    /**
     * What the device does for the app (the host's part): the certificate accepted once by the user, as
     * CertificateTrustManager stores it, the event dispatcher's URL, an ANDROID_ID, WorkManager started (its androidx.startup
     * provider does that on a device) and the call service's binder handed back on bind. Then the
     * launcher, which opens the login screen, and the manual sign-in form on it.
     */
    public static LoginActivity toLoginScreen(RestBackend backend) {
        Application app = RuntimeEnvironment.getApplication();
        // The certificate accepted, and the event dispatcher's URL set to the stand-in's (the app's setting for it).
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(backend.certificate.getSerialNumber().toString(), true)
                .putString(EventDispatcherManager.getDispatcherKey(app), backend.events.url()).apply();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d6e7f");
        Configuration work = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, work,
                new WorkManagerTaskExecutor(work.getTaskExecutor()), true));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FrsipAcuteService.class),
                new FrsipAcuteService().binder);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = nextStarted(splash, LoginActivity.class);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        login.findViewById(R.id.btnSignInManually).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return login;
    }

    /** Types server, extension and PIN on the login form and taps the sign-in button. */
    public static void type(LoginActivity login, String server, String extension, String pin) {
        ((EditText) login.findViewById(R.id.setup_domain)).setText(server);
        ((EditText) login.findViewById(R.id.setup_username)).setText(extension);
        ((EditText) login.findViewById(R.id.setup_password)).setText(pin);
        login.findViewById(R.id.setup_apply).performClick();
    }

    /** The activity of the given class that the screen starts (it may start others, e.g. permission prompts), within 10 s, or null. */
    public static Intent nextStarted(Activity screen, Class<? extends Activity> wanted) {
        Intent[] found = new Intent[1];
        idleUntil(() -> {
            for (Intent started; (started = shadowOf(screen).getNextStartedActivity()) != null; ) {
                ComponentName component = started.getComponent();
                if (component != null && wanted.getName().equals(component.getClassName())) {
                    found[0] = started;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Runs the main looper until done holds, while the app's network threads talk to the stand-in (10 s at most). */
    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Taps the main screen's tab that shows this screen. */
    public static void tapTab(MainActivity main, FragmentsAvailable screen) {
        for (int i = 0; i < main.tabLayout.getTabCount(); i++) {
            if (main.tabLayout.getTabAt(i).getTag() == screen) {
                main.tabLayout.getTabAt(i).select();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list row (an item of a RecyclerView) that shows exactly this text, once the screen is laid out; or null. */
    public static View row(Activity screen, String text) {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (((TextView) view).getText().toString().equals(text)) {
                while (view.getParent() instanceof View && !(view.getParent() instanceof RecyclerView)) {
                    view = (View) view.getParent();
                }
                if (view.getParent() instanceof RecyclerView) {
                    return view;
                }
            }
        }
        return null;
    }

    /**
     * Undoes what outlives a test in this JVM: WorkManager, HTTPS defaults, the app's request queue, REST client
     * (made for one server's address), profile store, and the schedule's repository, data source (made
     * for one numbering plan), last fetched mode and the settings categories' view model (made with them), and the
     * file provider's paths (made for one test's data folder).
     */
    public static void tearDown() {
        WorkManagerImpl.setDelegate(null);
        HttpsURLConnection.setDefaultSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
        if (NetworkManager.instance != null) {
            NetworkManager.instance.requestQueue.stop();
        }
        NetworkManager.instance = null;
        RetrofitClient.clear();
        Profile.preferences = null;
        Profile.secureStore = null;
        ScheduleSettings.setInstance(null);
        ScheduleFetcher.setMode(ScheduleFetcher.DEFAULT_MODE);
        try {
            Field paths = FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((Map<?, ?>) paths.get(null)).clear();
            Field repository = ScheduleRepository.class.getDeclaredField("instance");
            repository.setAccessible(true);
            repository.set(null, null);
            Constructor<ScheduleRemoteDataSource> source = ScheduleRemoteDataSource.class
                    .getDeclaredConstructor(Context.class, boolean.class, int.class);
            source.setAccessible(true);
            Function3<Context, Boolean, Integer, ScheduleRemoteDataSource> creator =
                    (context, remote, timezone) -> {
                        try {
                            return source.newInstance(context, remote, timezone);
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e);
                        }
                    };
            for (String name : new String[]{"instance", "creator"}) {
                Field field = SingletonHolder3.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(ScheduleRemoteDataSource.Companion, name.equals("creator") ? creator : null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import org.linphone.SettingsActivity;

/**
 * Refreshes the settings lists from the server after a change: fetches the statuses in the
 * background and tells the callback when it starts and when it is done. One refresh runs at a time.
 */
public class RequestLauncher {

    private static RequestLauncher instance;

    private Context context;
    private TaskCallback callback;
    private boolean running;

    public static synchronized RequestLauncher getInstance(Context context, TaskCallback callback) {
        if (instance == null) {
            instance = new RequestLauncher();
        }
        instance.context = context.getApplicationContext();
        instance.callback = callback;
        return instance;
    }

    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        final Context appContext = context;
        final TaskCallback taskCallback = callback;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                if (taskCallback != null) taskCallback.onTaskStarted();
            }

            @Override
            protected Void doInBackground(Void... params) {
                SettingsActivity.fetchStatuses(appContext);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                synchronized (RequestLauncher.this) {
                    running = false;
                }
                if (taskCallback != null) taskCallback.onTaskFinished(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }
}

package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import com.welsanor.messaging.common.Messaging;
import com.welsanor.messaging.network.MessagingRequest;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.net.HttpURLConnection;

/**
 * Uploads the app's log files (what {@link FileLogTree} writes under filesDir/logs), zipped, to the
 * server's diagnosis path as the "attachment" part, the way the diagnose screen attaches its logs.
 * The archive is named like the diagnose screen's: yyyyMMddHHmm-&lt;user&gt;.zip, and is deleted
 * afterwards. Runs for the "AppLogUpload" server command and from the settings.
 */
public class LogUploadTask extends AsyncTask<Void, Void, Boolean> {

    public interface Listener {
        void onSuccess();

        void onFailure();
    }

    private final Context context;

    /** The server address; the upload goes to its REST base. */
    private final String address;

    private final String username;

    private final Listener listener;

    /**
     * localDownloadLogEnabled is the "local server download log" switch; nothing in the app says
     * how it changes the upload, so the upload does not depend on it.
     */
    public LogUploadTask(Context context, String address, String username,
                         boolean localDownloadLogEnabled, Listener listener) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.address = address;
        this.username = username;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        File logDir = new File(context.getFilesDir(), "logs");
        File[] files = logDir.listFiles();
        if (files == null || files.length == 0) {
            Logger2.error("LogUploadTask: no log files in " + logDir);
            return false;
        }

        File logFile = new File(context.getFilesDir(), buildFileName());
        if (logFile.exists()) logFile.delete();
        try {
            String[] filePaths = new String[files.length];
            for (int i = 0; i < files.length; i++) {
                filePaths[i] = files[i].getPath();
            }
            FileUtils.zipFiles(filePaths, logFile.getPath());

            String url = "https://" + address + "/RESTful/index.php/"
                    + MessagingRequest.buildPath(context, MessagingRequest.MessagingAction.SendDiagnose, null, null);
            Logger2.debug("LogUploadTask: Url: " + url);
            HttpPost httpPost = new HttpPost(url);
            httpPost.setHeader("X-frSIP-App-Token", NetworkManager.getInstance(context).getToken());
            httpPost.setHeader("User-Agent", NetworkManager.getUserAgent(context));
            httpPost.setEntity(MultipartEntityBuilder.create()
                    .addBinaryBody("attachment", logFile,
                            ContentType.create(FileUtils.getMimeType(logFile)), logFile.getName())
                    .build());

            HttpResponse response = Messaging.getInstance().createHttpClient().execute(httpPost);
            int httpStatusCode = response.getStatusLine().getStatusCode();
            EntityUtils.consume(response.getEntity());
            Logger2.debug("LogUploadTask: status " + httpStatusCode);
            return httpStatusCode == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            Logger2.error(e, "LogUploadTask: upload failed");
            return false;
        } finally {
            if (logFile.exists()) logFile.delete();
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener == null) return;
        if (success) {
            listener.onSuccess();
        } else {
            listener.onFailure();
        }
    }

    private String buildFileName() {
        Calendar now = Calendar.getInstance();
        // months are between 0 and 11. Plus one to fix the number
        return now.get(Calendar.YEAR)
                + AppUtils.twoDigits(now.get(Calendar.MONTH) + 1)
                + AppUtils.twoDigits(now.get(Calendar.DAY_OF_MONTH))
                + AppUtils.twoDigits(now.get(Calendar.HOUR_OF_DAY))
                + AppUtils.twoDigits(now.get(Calendar.MINUTE))
                + "-" + username + ".zip";
    }
}

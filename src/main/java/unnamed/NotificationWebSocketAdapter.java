/*
 * Turns text messages from the notification web socket into push data maps and hands them to a
 * RootPushAction. readData parses the text, keeps only the "data" object and flattens it to string
 * values; onTextMessage drops anything that yields null and acts only when auto start is enabled.
 * createPushAction builds a new action for each message, with service classes taken from the
 * application, which must be a RootApplication or the cast throws.
 */
package unnamed;

import android.app.Application;
import android.content.Context;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.welsanor.messaging.services.FrsipMessagingJobService;
import com.welsanor.messaging.services.FrsipMessagingService;
import com.welsanor.pushtotalk.services.PushToTalkService;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.RootApplication;
import org.linphone.RootJobService;
import org.linphone.RootService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Push over the event dispatcher (push mode without Firebase): the notification service's web
 * socket delivers each push as a message {"data": {...}} whose data is what a Firebase push
 * carries, and it is handled the same way ({@link RootPushAction}). Other messages are ignored.
 * The application must be a RootApplication; it names the service classes a push starts.
 */
public class NotificationWebSocketAdapter extends WebSocketAdapter {

    private final Context context;
    private final Application application;

    public NotificationWebSocketAdapter(Context context, Application application) {
        this.context = context;
        this.application = application;
    }

    @Override
    public void onTextMessage(WebSocket websocket, String text) {
        Map<String, String> data = readData(text);
        if (data == null) {
            return;
        }
        Logger2.log("Notification data received from ED: " + data);
        // Logging happens before this check, so data that arrives while auto start is off is
        // logged and then dropped.
        if (AppUtils.isAutoStartEnabled(context)) {
            createPushAction().handle(data);
        }
    }

    private static Map<String, String> readData(String text) {
        JSONObject data;
        try {
            // Text that is not JSON returns null here, and optJSONObject gives null when "data" is
            // missing or is not an object, e.g. {"data":"x"}.
            data = new JSONObject(text).optJSONObject("data");
        } catch (JSONException e) {
            return null;
        }
        if (data == null) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optString turns each value into a string, so {"n":5} maps "n" to "5", and a nested
            // object becomes its JSON text.
            map.put(key, data.optString(key));
        }
        return map;
    }

    private RootPushAction createPushAction() {
        final RootApplication app = (RootApplication) application;
        return new RootPushAction(context, application, new ServiceClassProvider() {
            @Override
            public boolean isEnabled() {
                // This provider reports itself disabled; each class lookup asks the application
                // when it is called, except the push-to-talk service, which is fixed.
                return false;
            }

            @Override
            public Class<? extends RootJobService> rootJobServiceClass() {
                return app.getJobServiceClass2();
            }

            @Override
            public Class<? extends PushToTalkService> pushToTalkServiceClass() {
                return PushToTalkService.class;
            }

            @Override
            public Class<? extends FrsipMessagingJobService> messagingJobServiceClass() {
                return app.getJobServiceClass();
            }

            @Override
            public Class<? extends RootService> rootServiceClass() {
                return app.getRootServiceClass();
            }

            @Override
            public Class<? extends FrsipMessagingService> messagingServiceClass() {
                return app.getMessagingServiceClass();
            }
        });
    }
}

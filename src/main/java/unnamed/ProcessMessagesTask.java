package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jxmpp.jid.impl.JidCreate;

/**
 * Turns message records fetched from the messaging server into Smack message stanzas, off the main
 * thread, and hands them back on the main thread for the usual incoming-stanza path.
 */
public class ProcessMessagesTask {

    public interface ResultCallback {
        void onResult(List<Message> list);
    }

    public final Context context;
    public final JSONArray jsonArray;
    public final String toJid;
    public final boolean isGroup;
    public final boolean isHistory;
    public final ResultCallback callback;

    public ProcessMessagesTask(Context context, JSONArray jsonArray, String toJid, boolean isGroup, boolean isHistory, ResultCallback callback) {
        this.context = context;
        this.jsonArray = jsonArray;
        this.toJid = toJid;
        this.isGroup = isGroup;
        this.isHistory = isHistory;
        this.callback = callback;
    }

    public void execute() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        AsyncTaskExecutors.threadPoolExecutor.execute(() -> {
            final List<Message> messages = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject record = jsonArray.optJSONObject(i);
                if (record == null) {
                    continue;
                }
                try {
                    messages.add(toMessage(record));
                } catch (Exception e) {
                    Logger2.debug("ProcessMessagesTask: skipping record " + record + ": " + e);
                }
            }
            mainHandler.post(() -> callback.onResult(messages));
        });
    }

    // A fetched record: its raw stanza under "stanza" when the server keeps it; otherwise msgId, fromJid,
    // toJid (the task's own when empty), body and sentAt (seconds).
    public final Message toMessage(JSONObject record) throws Exception {
        String raw = record.optString("stanza", "");
        if (!raw.isEmpty()) {
            Stanza stanza = PacketParserUtils.parseStanza(raw);
            if (stanza instanceof Message) {
                return (Message) stanza;
            }
        }
        Message message = new Message();
        message.setType(isGroup ? Message.Type.groupchat : Message.Type.chat);
        message.setStanzaId(record.getString("msgId"));
        message.setFrom(JidCreate.from(record.getString("fromJid")));
        String to = record.optString("toJid", "");
        message.setTo(JidCreate.from(to.isEmpty() ? toJid : to));
        message.setBody(record.optString("body", ""));
        long sentAt = record.optLong("sentAt", 0L);
        if (sentAt > 0) {
            // Fetched messages are old: stamp them delayed, as the server would when delivering offline ones.
            message.addExtension(new DelayInformation(new Date(sentAt * 1000)));
        }
        return message;
    }
}

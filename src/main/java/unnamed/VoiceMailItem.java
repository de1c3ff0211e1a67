package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One voicemail of the user's mailbox (v1/get/user/mailbox/{user}/message/view/list, the objects
 * of its "list" array). id names the message in the download, delete and mark-read requests and
 * the local file (id.mp3, or id.mp4 for a video message). duration is in seconds. The
 * selection, download and filePath fields are screen state and never come from the server.
 */
public class VoiceMailItem {
    private final String id;
    private String name = "";
    private String number = "";
    private String contactId = "";
    private String date = "";
    private String duration = "0";
    private boolean video;
    private boolean read;
    private boolean selected;
    private boolean downloaded;
    private String filePath = "";

    public VoiceMailItem(String id) {
        this.id = id;
    }

    /** One item per object of the array; missing keys leave the defaults above. */
    public List<VoiceMailItem> parseList(JSONArray array) {
        List<VoiceMailItem> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json == null) {
                continue;
            }
            VoiceMailItem item = new VoiceMailItem(json.optString("id", ""));
            item.name = json.optString("name", "");
            item.number = json.optString("number", "");
            item.contactId = json.optString("contactId", "");
            item.date = json.optString("date", "");
            item.duration = json.optString("duration", "0");
            item.video = json.optBoolean("video", false);
            item.read = json.optBoolean("read", false);
            list.add(item);
        }
        return list;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getContactId() {
        return contactId;
    }

    public String getDate() {
        return date;
    }

    public String getDuration() {
        return duration;
    }

    public boolean isVideo() {
        return video;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isUnread() {
        return !read;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public String toString() {
        return "VoiceMailItem(id=" + id + ", name=" + name + ", number=" + number + ", date=" + date + ", read=" + read + ")";
    }
}

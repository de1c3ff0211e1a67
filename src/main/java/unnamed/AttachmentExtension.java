package unnamed;

import com.welsanor.messaging.v2.data.Attachment;

import org.apache.http.client.HttpClient;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;

/**
 * Smack extension on a message that carries a file uploaded to the messaging server. It names the
 * server's file id, the file name, MIME type, size, md5, whether it is an image (and has a
 * thumbnail) and, for audio, its length in seconds:
 * <attachment xmlns='http://www.welsanor.com/im'><id>f1</id><name>a.jpg</name><type>image/jpeg</type>
 * <size>1024</size><md5>..</md5><isImage>1</isImage><hasThumbnail>1</hasThumbnail><duration>0</duration></attachment>.
 * While an upload runs, the sending side also keeps the transfer state here.
 */
public final class AttachmentExtension implements ExtensionElement {

    public String fileId = "";
    public String md5 = "";
    public String name = "";
    public String fileType = "";
    public long size;
    public boolean isImage;
    public boolean hasThumbnail;
    public int durationSeconds;

    /** The file being sent, and the local copy of a received one once downloaded. */
    public File source;
    public File localFile;

    public volatile boolean inProgress;
    public volatile boolean uploaded;
    public volatile long transferredBytes;
    public volatile HttpClient httpClient;

    public AttachmentExtension() {
    }

    public AttachmentExtension(File source, String md5, String name, String fileType, long size,
                               boolean isImage, int durationSeconds) {
        this.source = source;
        this.md5 = md5 == null ? "" : md5;
        this.name = name == null ? "" : name;
        this.fileType = fileType == null ? "" : fileType;
        this.size = size;
        this.isImage = isImage;
        this.durationSeconds = durationSeconds;
    }

    /**
     * The stored form of this attachment, belonging to the message with the given id.
     */
    public Attachment toAttachment(String messageId) {
        return new Attachment(messageId, fileId, size, name, fileType, FileUtils.getFileType(name));
    }

    @Override
    public String getElementName() {
        return "attachment";
    }

    @Override
    public String getNamespace() {
        return "http://www.welsanor.com/im";
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {
        return buildXml(true);
    }

    /**
     * The element, with the namespace attribute only when asked (inside another extension of the
     * same namespace it is left out).
     */
    public String buildXml(boolean includeNamespace) {
        return "<attachment" + (includeNamespace ? " xmlns='" + getNamespace() + "'" : "") + ">"
                + "<id>" + StringUtils.escapeForXml(fileId) + "</id>"
                + "<name>" + StringUtils.escapeForXml(name) + "</name>"
                + "<type>" + StringUtils.escapeForXml(fileType) + "</type>"
                + "<size>" + size + "</size>"
                + "<md5>" + StringUtils.escapeForXml(md5) + "</md5>"
                + "<isImage>" + (isImage ? "1" : "0") + "</isImage>"
                + "<hasThumbnail>" + (hasThumbnail ? "1" : "0") + "</hasThumbnail>"
                + "<duration>" + durationSeconds + "</duration>"
                + "</attachment>";
    }

    /**
     * Reads the children written by {@link #buildXml(boolean)} back into an AttachmentExtension;
     * unknown children are skipped, numbers that do not parse count as 0.
     */
    public static final class Provider extends ExtensionElementProvider<AttachmentExtension> {
        @Override
        public AttachmentExtension parse(XmlPullParser parser, int initialDepth) throws Exception {
            AttachmentExtension extension = new AttachmentExtension();
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    String text = parser.nextText();
                    switch (tag) {
                        case "id": extension.fileId = text; break;
                        case "name": extension.name = text; break;
                        case "type": extension.fileType = text; break;
                        case "size": extension.size = parseLong(text); break;
                        case "md5": extension.md5 = text; break;
                        case "isImage": extension.isImage = "1".equals(text); break;
                        case "hasThumbnail": extension.hasThumbnail = "1".equals(text); break;
                        case "duration": extension.durationSeconds = (int) parseLong(text); break;
                        default: break;
                    }
                } else if (event == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                    break;
                } else if (event == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
            return extension;
        }

        private static long parseLong(String text) {
            try {
                return Long.parseLong(text.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }
}

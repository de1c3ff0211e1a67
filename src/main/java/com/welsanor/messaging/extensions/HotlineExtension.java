/*
 * Serializes a hotline element in a custom namespace, with a hotlineid attribute and content
 * chosen by flag. parseStatus maps status text to HotlineStatus, ignoring case. The fields are set
 * directly before toXML is called.
 */
package com.welsanor.messaging.extensions;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.StringUtils;

import unnamed.AttachmentExtension;
import unnamed.CollectionUtils;

/**
 * Hotline Extension Class
 */
public class HotlineExtension implements ExtensionElement {
    public String hotlineId;
    public int flag;
    public AttachmentExtension attachment;
    public String body;
    public boolean hasStudent;
    public String student;

    public static HotlineStatus parseStatus(String status) {
        HotlineStatus hotlineStatus = null;
        // Text that CollectionUtils.isNotEmpty rejects, or that names no status, gives null.
        if(CollectionUtils.isNotEmpty(status)) {
            if (status.equalsIgnoreCase("idle")) {
                hotlineStatus = HotlineStatus.IDLE;
            } else if (status.equalsIgnoreCase("NEGOTIATING")) {
                hotlineStatus = HotlineStatus.NEGOTIATING;
            } else if (status.equalsIgnoreCase("HANDLING")) {
                hotlineStatus = HotlineStatus.HANDLING;
            } else if (status.equalsIgnoreCase("CLOSED")) {
                hotlineStatus = HotlineStatus.CLOSED;
            }
        }
        return hotlineStatus;
    }

    public String buildContent() {
        String content = "<flag>" + flag + "</flag>";

        // Flag 0 with a student writes the student. Flag 0 without a student, and flag 2, write
        // the attachment with an [Attachment] body when there is one, or else the escaped body
        // text. Flag 3 writes the student, and any other flag writes only the flag element.
        switch (flag) {
            case 0:
                if(hasStudent) {
                    content += "<student>" + student + "</student>";
                    break;
                }
                // without a student, flag 0 carries a body like flag 2
            case 2:
                if (attachment != null) {
                    content += attachment.buildXml(false);
                    content += "<body>" + "[Attachment]" + "</body>";
                } else {
                    content += "<body>" + StringUtils.escapeForXml(this.body) + "</body>";
                }
                break;
            case 3:
                content += "<student>" + student + "</student>";
                break;
        }

        return content;
    }

    @Override
    public String getElementName() {
        return "hotline";
    }

    @Override
    public String getNamespace() {
        return "http://www.welsanor.com/im";
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {
        String content = buildContent();

        // The content from buildContent goes between the opening tag and the closing tag, so toXML
        // and buildContent together make the whole element.
        return "<"
                + "hotline" + " xmlns = '"
                + getNamespace() + "' "
                + "hotlineid" + " ='"
                + hotlineId + "'>"
                + content
                + "</"
                + "hotline" + ">";
    }

    public enum HotlineStatus {
        IDLE, NEGOTIATING, HANDLING, CLOSED
    }
}

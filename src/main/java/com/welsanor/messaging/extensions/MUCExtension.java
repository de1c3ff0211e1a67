package com.welsanor.messaging.extensions;

import org.jivesoftware.smack.packet.ExtensionElement;

public class MUCExtension implements ExtensionElement {
    public enum MUCAction{
        JOIN,
        LEAVE;
    }

    public String jid;
    public String msgId;
    public MUCAction action;

    public MUCExtension(MUCAction action, String jid, String msgId) {
        this.action = action;
        this.jid = jid;
        this.msgId = msgId;
    }

    public String buildXml(){
        String jidXml = "";
        jidXml += "<jid>" + jid + "</jid>";
        String msgId = "";
        if(this.msgId.length() > 0)
            msgId = "<msgId>" + this.msgId + "</msgId>";
        return "<" +
                "muc" +
                " xmlns = '" +
                getNamespace() +
                "' " +
                "action= '" +
                (action == null ? null : action.toString().toLowerCase()) +
                "'>" +
                jidXml +
                msgId +
                "</" +
                "muc" +
                ">";
    }


    @Override
    public String getElementName() {
        return "muc";
    }

    @Override
    public String getNamespace() {
        return "http://www.welsanor.com/im";
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {
        return buildXml();
    }
}

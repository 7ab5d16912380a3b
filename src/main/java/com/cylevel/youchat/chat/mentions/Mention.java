/*
 * Represents one user mention and converts it to and from the inline tag form {{@id},{@name}} that
 * message text carries. parse reads a tag through extractId and extractName, and it returns null
 * when either part is empty. toString writes the same form back. Ids are kept as a localpart and
 * widened to a full JID by getId.
 */
package com.cylevel.youchat.chat.mentions;

import android.util.Log;

import com.cylevel.youchat.util.StringUtils;

import org.jxmpp.util.XmppStringUtils;

public class Mention {

    private static final String logTag = "d";

    private String id;
    private String name;

    /**
     * Ids passing XmppStringUtils.isBareJid are stored as XmppStringUtils.parseLocalpart returns them; others are
     * stored as given.
     */
    public Mention(String id, String name) {
        if (XmppStringUtils.isBareJid(id)) {
            this.id = XmppStringUtils.parseLocalpart(id);
        } else {
            this.id = id;
        }
        this.name = name;
    }

    public static Mention parse(String tag) {

        String id = extractId(tag);
        String name = extractName(tag);

        if (StringUtils.isEmpty(id) || StringUtils.isEmpty(name)) {
            return null;
        }

        return new Mention(id, name);
    }

    public static String extractId(String tag) {

        String idSearch = "{{@";
        String idSearch2 = "},{@";

        int idStart = tag.indexOf(idSearch);
        int idEnd = tag.indexOf(idSearch2);

        if (idStart == -1 || idEnd == -1) {
            Log.d(logTag, "Missing id value in tag item.");

            return "";
        }

        idStart += idSearch.length();

        return tag.substring(idStart, idEnd);
    }


    public static String extractName(String tag) {

        String idSearch = "},{@";
        String idSearch2 = "}}";

        int idStart = tag.indexOf(idSearch);
        int idEnd = tag.indexOf(idSearch2);

        if (idStart == -1 || idEnd == -1) {
            Log.d(logTag, "Missing name value in tag item.");

            return "";
        }

        idStart += idSearch.length();

        return tag.substring(idStart, idEnd);
    }

    /**
     * Ids failing the check are returned via XmppStringUtils.completeJidFrom with "youchat".
     */
    public String getId() {
        // A localpart stored by the constructor, such as "alice", comes back as "alice@youchat".
        if (XmppStringUtils.isBareJid(id)) {
            return id;
        } else {
            return XmppStringUtils.completeJidFrom(id, "youchat");
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return "@" + name;
    }

    @Override
    public String toString() {
        // When a part is empty the result is "", matching parse, which rejects such a tag.
        if (StringUtils.isEmpty(id) || StringUtils.isEmpty(name)) {
            return "";
        }

        return "{{@" + id + "},{@" + name + "}}";
    }
}

/*
 * Models one message in a support ticket conversation, built in three ways: from a stored Session2
 * record, from text the user has just written, or from a server JSON object. The type field
 * records the source: 0 for a locally created message, 1 once updateFromJson has applied the
 * server's reply to a sent message, and 2 for a message parsed from the server. Equality depends
 * on messageId alone, so the same message from any source compares equal.
 */
package com.cylevel.youchat.support.model;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import com.cylevel.youchat.message.Session2;

import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SupportTicketMessage {
    private String messageId;
    private String message;
    private String attachment;
    private boolean mine;
    private Date date;
    private String replierName;
    private int type;

    private SupportTicketMessage() {
    }

    /**
     * Copies the record's getters onto the fields one for one, using the record's own naming;
     * nothing is converted or checked.
     */
    public static SupportTicketMessage fromRecord(Session2 record){
        SupportTicketMessage message = new SupportTicketMessage();
        message.messageId = record.getIdValue();
        message.message = record.getSpeakerValue();
        message.replierName = record.getTrackName();
        message.attachment = record.getRoomName();
        message.date = record.getStartTimeValue();
        message.mine = record.isFavoriteValue();
        message.type = record.getSequenceValue();

        return message;
    }

    /**
     * The random UUID gives a unique id before the server assigns one; updateFromJson later
     * replaces it with the server id.
     */
    public static SupportTicketMessage create(String message, String attachmentPath){
        SupportTicketMessage stm = new SupportTicketMessage();
        stm.messageId = UUID.randomUUID().toString();
        stm.date = new Date();
        stm.message = message;
        stm.attachment = attachmentPath;
        stm.replierName = "";
        stm.mine = true;
        stm.type = 0;

        return stm;
    }

    public static SupportTicketMessage fromJson(JSONObject jsonTicketMessage) throws JSONException {
        SupportTicketMessage message = new SupportTicketMessage();

        message.messageId = jsonTicketMessage.getString("ticket_message_id");

        Spanned unparsedMessage;
        // On Android N and later the FROM_HTML_MODE_COMPACT overload is used; older devices only
        // have the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Raw newlines become <br /> before parsing because HTML parsing would fold them into
            // spaces; toString then drops any styling and keeps plain text.
            unparsedMessage = Html.fromHtml(jsonTicketMessage.getString("message").replace("\n", "<br />"), Html.FROM_HTML_MODE_COMPACT);
        } else {
            unparsedMessage = Html.fromHtml(jsonTicketMessage.getString("message").replace("\n", "<br />"));
        }

        message.message = unparsedMessage.toString();

        // date_post is in seconds and Date expects milliseconds, so 60 becomes 60000.
        message.date = new Date(jsonTicketMessage.getLong("date_post") * 1000);

        // When "attach" is absent, attachment stays null.
        if (jsonTicketMessage.has("attach")) {
            message.attachment = jsonTicketMessage.getString("attach");
        }

        long staffId = jsonTicketMessage.getLong("staff_id");

        // A staff_id of 0 marks a message written by the user; any other value is a staff reply
        // and must carry replier_name, or getString throws JSONException.
        if (staffId == 0){
            message.mine = true;
        } else {
            message.mine = false;
            message.replierName = jsonTicketMessage.getString("replier_name");
        }

        message.type = 2;

        return message;
    }

    public String getAttachment() {
        return attachment;
    }

    /**
     * Deletes the stored entry under the old id first, because the id is overwritten on the next
     * line and could no longer be found. Text, mine and replierName are kept as they are.
     */
    void updateFromJson(JSONObject jsonTicketMessage) throws JSONException {
        // Remove any entries stored under the previous id
        TicketManager.getRepository().deleteTicketById(messageId);
        messageId = jsonTicketMessage.getString("ticket_message_id");
        date = new Date(jsonTicketMessage.getLong("date_post") * 1000);
        if (jsonTicketMessage.has("attach")) {
            attachment = jsonTicketMessage.getString("attach");
        }
        type = 1;
    }

    public Date getDate() {
        return date;
    }

    public String getReplierName() {
        return replierName;
    }

    public String getMessageId() {
        return messageId;
    }

    public int getType(){
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null){
            return false;
        }

        if (o instanceof SupportTicketMessage) {
            return messageId.equals(((SupportTicketMessage) o).getMessageId());
        } else {
            return false;
        }
    }

    public String getMessage() {
        return message;
    }

    public boolean isMine() {
        return mine;
    }
}

/*
 * Models one support ticket and the messages it holds in memory, and keeps its stored copy, the
 * server and any attached views in step. Instances come from three factories: fromRealm rebuilds
 * one from a stored Event, create builds a local draft with status 0 and a random id, and fromJson
 * fills a cached instance if there is one and otherwise a new one. The message loaders ask
 * TicketRemoteSource or the repository for data and then merge the results into the shared
 * messages list. Changes are reported through notifyListeners, which reaches ViewContract
 * listeners that are held only by weak reference.
 */
package com.cylevel.youchat.support.model;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.api.http.ResponseCallback;
import com.cylevel.youchat.callback.ResultCallback;
import com.cylevel.youchat.message.Event;
import com.cylevel.youchat.message.Session2;
import com.cylevel.youchat.messages.paging.WorkerProvider;
import com.cylevel.youchat.messenger.domain.workers.TicketActPipelineItem;
import com.cylevel.youchat.support.view.TicketPreview.TicketPreviewView;
import com.cylevel.youchat.support.presenter.ViewContract;
import com.cylevel.youchat.util.ThreadUtils;

import io.realm.RealmList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Support ticket with its messages.
 */
public class Ticket implements Comparable<Ticket> {

    private String subject;
    private String ticketId;
    private String lastSender;
    private String description;
    private Date createdDate;
    private Date updatedDate;
    /**
     * Can differ from the last entry of messages, and hasPendingReply relies on that difference.
     */
    private SupportTicketMessage lastMessage;
    private List<SupportTicketMessage> messages;
    /**
     * Set to 0 by create, and set to 1 or 2 from the server's is_active flag by fromJson and
     * updateFrom; addMessage refuses to add anything while it is 0.
     */
    private int status;
    private boolean memberRead;
    private SupportTicketLanguage language;

    /** Listeners of view that shows Ticket data */
    private HashSet<WeakReference<ViewContract>> listeners = new HashSet<>();
    /**
     * Starts as an empty reference so that refreshPreview can call get() before any presenter has
     * been set.
     */
    private WeakReference<TicketPreviewView> previewView = new WeakReference<>(null);

    /** Used when parsing a ticket that is not cached yet */
    private Ticket() {}

    /**
     * Gives every ticket built by the factories a non-null, mutable messages list.
     */
    private Ticket(String subject) {
        this.subject = subject;
        this.messages = new ArrayList<>();
    }

    /**
     * Maps the fields of an Event record one to one onto ticket fields; only the last stored
     * session is loaded as a message, so the full history needs loadMessages.
     */
    public static Ticket fromRealm(Event ev) {
        Ticket ticket = new Ticket(ev.getLabelValue());
        ticket.ticketId = ev.getIdValue();
        ticket.createdDate = ev.getStartDateValue();
        ticket.updatedDate = ev.getEndDateValue();
        ticket.lastSender = ev.getLocationValue();
        ticket.description = ev.getHostValue();
        ticket.status = ev.getCapacityValue();
        ticket.memberRead = ev.isOpenValue();
        // valueOf throws IllegalArgumentException if the stored category is not the exact name of
        // a SupportTicketLanguage constant.
        ticket.language = SupportTicketLanguage.valueOf(ev.getCategoryValue());
        ticket.lastMessage = SupportTicketMessage.fromRecord(ev.getPrimarySessionValue());
        final RealmList<Session2> sessionList = ev.getSessionList();
        // When the session list is empty, the list created by the constructor is kept, so messages
        // stays empty rather than null.
        if (sessionList.size() != 0 && sessionList.last() != null) {
            ticket.messages = new ArrayList<>(1);
            ticket.messages.add(SupportTicketMessage.fromRecord(sessionList.last()));
        }

        return ticket;
    }

    /**
     * Builds a local ticket that does not exist on the server yet; the UUID acts as its id until
     * updateFrom swaps in the server's ticket_id.
     */
    public static Ticket create(String subject,
                         String memberId,
                         String firstMessageId,
                         String firstMessageBody,
                         SupportTicketLanguage language) {
        final Ticket ticket = new Ticket(subject);
        ticket.ticketId = UUID.randomUUID().toString();
        final Date now = new Date();
        ticket.lastSender = memberId;
        ticket.description = "";
        ticket.createdDate = now;
        ticket.updatedDate = now;
        ticket.status = 0;
        ticket.memberRead = false;
        ticket.language = language;
        final SupportTicketMessage message = SupportTicketMessage.create(firstMessageId, firstMessageBody);
        ticket.lastMessage = message;
        ticket.messages.add(message);

        return ticket;
    }

    /**
     * Walks the listeners and removes references whose view has been collected; each live view
     * gets showError with the id it knew the ticket by.
     */
    private void notifyListeners(String oldId) {
        Iterator<WeakReference<ViewContract>> it = listeners.iterator();
        while(it.hasNext()) {
            WeakReference<ViewContract> listener = it.next();
            ViewContract v = listener.get();
            if (v == null) {
                it.remove();
            } else {
                v.showError(oldId);
            }
        }
    }

    /**
     * Reuses the cached instance when the id is already known, so listeners and the preview view
     * attached to it keep receiving updates.
     */
    public static Ticket fromJson(JSONObject obj) throws JSONException {
        final String ticketId = obj.getString("ticket_id");
        final Ticket ticket, cached = TicketManager.getCache().findCachedTicket(ticketId);
        if (cached == null) {
            ticket = new Ticket();
            ticket.ticketId = ticketId;
        } else {
            ticket = cached;
        }

        // The server sends epoch seconds, so the value is scaled to milliseconds: 1234567890
        // becomes 1234567890000.
        ticket.createdDate = new Date(obj.getLong("date_create") * 1000);
        final String localeId = obj.getString("language_id");
        // Looks for the language whose id matches language_id; with no match the field stays as it
        // was, and if that is null it falls back to EN.
        for (SupportTicketLanguage l : SupportTicketLanguage.values()) {
            if (l.getId().equals(localeId)) {
                ticket.language = l;
                break;
            }
        }
        if (ticket.getLanguage() == null) {
            ticket.language = SupportTicketLanguage.EN;
        }
        ticket.updatedDate = new Date(obj.getLong("last_update") * 1000);
        ticket.subject = obj.getString("subject");
        // Newlines become <br /> before HTML parsing, because Html.fromHtml would otherwise
        // collapse them; the parsed text then replaces the raw subject assigned just above.
        final String fromHtml = obj.getString("subject").replace("\n", "<br />");
        final Spanned spanned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                Html.fromHtml(fromHtml, Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH) :
                Html.fromHtml(fromHtml);
        ticket.subject = spanned.toString();
        // A member_read of 1 yields false and any other value yields true; is_active of 1 maps to
        // status 1 and any other value to status 2.
        ticket.memberRead = obj.getInt("member_read") != 1;
        ticket.status = obj.getInt("is_active") == 1 ? 1 : 2;
        JSONArray messages = obj.getJSONArray("messages");
        // The list is replaced with an empty one even on a cached ticket, and only the last JSON
        // message is parsed, into lastMessage.
        ticket.messages = new ArrayList<>(messages.length());
        if (messages.length() > 0) {
            int last = messages.length() - 1;
            ticket.lastMessage = SupportTicketMessage.fromJson(messages.getJSONObject(last));
            ticket.lastSender = TicketManager.resolveSenderName(ticket.lastMessage.getMessageId());
        }

        ticket.notifyListeners(ticketId);

        return ticket;
    }

    /**
     * Returns the earliest message of type 2 in list order, or null if there is none;
     * loadOlderMessages uses it as the paging cursor.
     */
    private SupportTicketMessage findFirstAgentMessage() {
        for (SupportTicketMessage m : messages) {
            if (m.getType() == 2) {
                return m;
            }
        }

        return null;
    }

    /**
     * Scans backwards from the end, so it returns the latest message of type 2, or null.
     */
    private SupportTicketMessage findLastAgentMessage() {
        final ListIterator<SupportTicketMessage> it = messages.listIterator(messages.size());
        while(it.hasPrevious()) {
            final SupportTicketMessage msg = it.previous();
            if (msg.getType() == 2) {
                return msg;
            }
        }

        return null;
    }

    /**
     * Orders tickets by update time, earliest first; a null updatedDate on either side throws
     * NullPointerException.
     */
    @Override
    public int compareTo(Ticket o) {
        return getUpdatedDate().compareTo(o.getUpdatedDate());
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    /**
     * Replaces the contents of the existing list in place, then passes that same list, not a copy,
     * to the callback.
     */
    public void loadMessages(final ResultCallback<List<SupportTicketMessage>> callback) {
        TicketManager.getRepository().loadMessages(ticketId, new ResultCallback<List<SupportTicketMessage>>() {
            @Override
            public void onResult(List<SupportTicketMessage> result) {
                messages.clear();
                messages.addAll(result);
                callback.onResult(messages);
            }
        });
    }

    /**
     * A weak reference, so the ticket does not keep the preview view alive.
     */
    public void setPresenter(TicketPreviewView presenter) {
        this.previewView = new WeakReference<TicketPreviewView>(presenter);
    }

    public void addListener(ViewContract listener) {
        this.listeners.add(new WeakReference<ViewContract>(listener));
    }

    /**
     * The order matters: the ticket is removed from the cache and deleted from the repository
     * while it still has its old id, then saved under the new one. Its equals and hashCode follow
     * ticketId. messages must hold at least one entry when the JSON array is not empty, or get(0)
     * throws.
     */
    public void updateFrom(JSONObject obj) throws JSONException {
        TicketRepository repo = TicketManager.getRepository();
        TicketController controller = TicketManager.getCache();
        this.createdDate = new Date(obj.getLong("date_create") * 1000);
        this.updatedDate = new Date(obj.getLong("last_update") * 1000);
        this.status = "1".equals(obj.getString("is_active")) ? 1 : 2;
        JSONArray messages = obj.getJSONArray("messages");
        if (messages.length() > 0) {
            JSONObject first = messages.getJSONObject(0);
            this.messages.get(0).updateFromJson(first);
        }
        controller.removeTicket(this);
        repo.deleteTicket(this);
        final String previousId = ticketId;
        // For example, a local UUID id from create is replaced here by the server's ticket_id, and
        // listeners get the UUID through previousId.
        this.ticketId = obj.getString("ticket_id");
        repo.saveTicket(this);
        notifyListeners(previousId);
    }

    /**
     * Persists locally, then asks TicketRemoteSource.markRead to send the matching request, then
     * tells the views.
     */
    public void setMemberRead(boolean isMemberRead) {
        this.memberRead = isMemberRead;
        // Local
        TicketManager.getRepository().saveTicket(this);
        // Remote
        TicketManager.getRemoteSource().markRead(this);
        // Views
        notifyListeners(this.ticketId);
    }

    /**
     * @return false if message cannot be added to this ticket, i.e. its status is 0. Only true if
     * the message was added to this ticket.
     */
    public boolean addMessage(SupportTicketMessage newMessage) {
        if (status == 0) {
            return false;
        }

        // Updates memory and views first, then persists with checkExisting set, then queues a
        // POST_MESSAGE pipeline item that carries the ticket and message ids.
        messages.add(newMessage);
        this.lastMessage = newMessage;
        notifyListeners(ticketId);

        TicketManager.getRepository().addMessage(ticketId, newMessage, true);

        final TicketActPipelineItem msgItem = TicketActPipelineItem.create(
                getTicketId(), newMessage.getMessageId(), TicketActPipelineItem.Action.POST_MESSAGE);
        WorkerProvider.getMessageWorker().enqueue(msgItem);

        return true;
    }

    public Date getUpdatedDate() {
        return updatedDate;
    }

    public void loadOlderMessages(final ResultCallback<List<SupportTicketMessage>> callback) {
        final TicketRemoteSource remoteSource = TicketManager.getRemoteSource();
        final SupportTicketMessage first = findFirstAgentMessage();
        // The cursor is the first type 2 message's time in epoch seconds: a time of 1234567890123
        // ms gives "1234567890"; null leaves the fetch without a lower bound.
        final String before = first != null ? String.valueOf(first.getDate().getTime() / 1000) : null;
        remoteSource.fetchMessagesBefore(ticketId, before, new ResponseCallback<List<SupportTicketMessage>>() {
            @Override
            public void onSuccess(List<SupportTicketMessage> newMessages) {
                TicketManager.getRepository().appendMessages(ticketId, newMessages);
                // The older batch arrives in ascending order, so it is inserted at index 0; the
                // callback gets only the new batch, or null on error.
                messages.addAll(0, newMessages);
                callback.onResult(newMessages);
            }

            @Override
            public void onError(ApiError e) {
                callback.onResult(null);
            }
        });
    }

    public String getTicketId() {
        return ticketId;
    }

    /**
     * Fetches the messages newer than the last agent message and merges them into this ticket's
     * messages.
     */
    public void loadNewerMessages(final ResultCallback<List<SupportTicketMessage>> callback) {
        final TicketRepository repo = TicketManager.getRepository();
        final TicketRemoteSource remoteSource = TicketManager.getRemoteSource();
        final SupportTicketMessage last = findLastAgentMessage();
        final String after = last != null ? String.valueOf(last.getDate().getTime() / 1000) : null;

        remoteSource.fetchMessagesAfter(ticketId, after, new ResponseCallback<List<SupportTicketMessage>>() {
            @Override
            public void onSuccess(List<SupportTicketMessage> newMsgs) {
                // Entries equal to incoming ones are removed before the batch is appended, so
                // refreshed copies replace the old ones and move to the end; the callback gets the
                // whole list before the batch is saved.
                messages.removeAll(newMsgs);
                messages.addAll(newMsgs);
                callback.onResult(messages);
                repo.saveMessages(ticketId, newMsgs);
            }

            @Override
            public void onError(ApiError e) {
                callback.onResult(null);
            }
        });
    }

    public SupportTicketLanguage getLanguage() {
        return language;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Identity is the ticket id alone, matching hashCode; a null ticketId on this ticket throws.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Ticket) {
            return ((Ticket) obj).ticketId.equals(this.ticketId);
        }
        return false;
    }

    public String getLastSender() {
        return lastSender;
    }

    public SupportTicketMessage getLastMessage() {
        return lastMessage;
    }

    /**
     * Returns the live list, so callers see later merges and can change it.
     */
    public List<SupportTicketMessage> getMessages() {
        return messages;
    }

    @Override
    public int hashCode() {
        return this.ticketId.hashCode();
    }

    public int getStatus() {
        return status;
    }

    public String getSubject() {
        return subject;
    }

    public boolean isMemberRead() {
        return memberRead;
    }

    public boolean hasPendingReply() {
        if (getMessages().size() == 0) {
            return false;
        }
        // For example, with lastMessage id "b" and a list ending in "a" this returns true; an
        // empty list always returns false.
        return !lastMessage.getMessageId().equals(getMessages().get(getMessages().size() - 1).getMessageId());
    }

    /**
     * Posts to the UI thread; it does nothing if the preview view is unset or has been collected.
     */
    public void refreshPreview() {
        // Null check and access to previewView happen all in UI thread
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TicketPreviewView presenter = previewView.get();
                if (presenter == null) {
                    return;
                }
                presenter.showMessages(getMessages());
            }
        });
    }
}

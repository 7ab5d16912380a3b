/*
 * Fetches archived chat history over authenticated GET requests and turns each JSON response into
 * a map from chat rooms to sorted message sets, plus a paging pair. Each load method builds one
 * request object and executes it, and results and errors arrive through the supplied
 * ResponseCallback. Each response parser first registers the rooms listed in the response. It then
 * parses every message's XML into a ChatMessage, stamps it with the archive timestamp, schedules
 * an expiry snapshot and folds it into the map through mergeMessage. The static httpClient builds
 * the call for every request made here.
 */
package com.cylevel.youchat.chat.sync;

import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.api.http.ResponseCallback;
import com.cylevel.youchat.api.http.RequestFactory;
import com.cylevel.youchat.api.http.TokenAuthRequest;
import com.cylevel.youchat.chat.ChatRoom;
import com.cylevel.youchat.data.chat.ChatMessage;
import com.cylevel.youchat.data.chat.MessageFactory;
import com.cylevel.youchat.dto.MessageSnapshot;
import com.cylevel.youchat.dto.ServiceHolder;
import com.cylevel.youchat.util.AppPreferences;

import io.realm.internal.util.Pair;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.hoxt.packet.HttpMethod;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class ChatHistory {
    /**
     * Static, so a single instance builds the calls for both request classes across every
     * ChatHistory.
     */
    private static RequestFactory httpClient = new RequestFactory();

    public ChatHistory() {
    }

    /**
     * Increments the unread count of the first room whose name equals jid and stops there; if no
     * room matches, nothing changes. mergeMessage calls it once per merged message, so a room
     * named by a thread id that receives five merged messages gains five unread.
     */
    private static void markThreadRead(String jid, Set<ChatRoom> rooms) {
        for (ChatRoom chatRoom : rooms) {
            if (jid.equals(chatRoom.getName())) {
                chatRoom.incrementUnread();
                break;
            }
        }
    }

    /**
     * Adds message to the set for its thread, looked up with a probe ChatRoom built from the
     * thread id and an empty title, so finding an existing room depends on how ChatRoom defines
     * equality. Every value in the map must be a TreeSet because the set is cast to one; both
     * parsers only ever insert TreeSets.
     */
    private static void mergeMessage(ChatMessage message,
                                     Map<ChatRoom, Set<ChatMessage>> map) {
        String threadId = message.getThreadId();
        ChatRoom chatRoom = new ChatRoom(threadId, "");

        // For an unseen thread, an empty set is stored under the probe key, so that room has an
        // empty title. The method then calls itself once, and that second call takes the else
        // branch, adds the message and bumps unread exactly once.
        if (!map.containsKey(chatRoom)) {
            final TreeSet<ChatMessage> treeSet = new TreeSet<>();
            map.put(chatRoom, treeSet);
            mergeMessage(message, map);
        } else {
            Set<ChatMessage> messageSet = map.get(chatRoom);
            TreeSet<ChatMessage> messages = (TreeSet<ChatMessage>) messageSet;
            // contains and ceiling use the TreeSet's ordering, so equal here means equal by
            // ChatMessage's comparison. Because the message is present, ceiling returns the stored
            // equal element.
            if (messages.contains(message)) {
                ChatMessage existing = messages.ceiling(message);
                // If either copy has status 8, the stored element is dropped. A status-8 message
                // with no duplicate is still added by the else branch below, and a third copy
                // arriving after a removal would be added again.
                if (message.getStatus() == 8
                        || existing.getStatus() == 8) {
                    messages.remove(message);
                } else {
                    // Otherwise the stored copy keeps the larger status and the smaller archive
                    // id, compared as numbers: statuses 2 and 3 give 3, and archive ids "1500" and
                    // "1200" give "1200". Both archive ids must parse as longs, or Long.valueOf
                    // throws NumberFormatException.
                    int minStatus = Math.max(message.getStatus(), existing.getStatus());
                    existing.setStatus(minStatus);
                    String archiveId = String.valueOf(Math.min(
                            Long.valueOf(message.getArchiveId()),
                            Long.valueOf(existing.getArchiveId())
                    ));
                    existing.setArchiveId(archiveId);
                }
            } else {
                messages.add(message);
            }
            // Runs on every path of this branch, including removal, so each merge counts toward
            // the room's unread total.
            markThreadRead(threadId, map.keySet());
        }
    }

    /**
     * Fetches one page of threads from start with at most limit items; either may be null to leave
     * that parameter out. The callback receives the room map and a pair of the more-data flag and
     * the largest archive timestamp seen.
     */
    void loadThreads(final Long start, final Integer limit,
                     ResponseCallback<Pair<Map<ChatRoom, Set<ChatMessage>>,
                             Pair<Boolean, Long>>> callback) {
        ThreadsRequest request = new ThreadsRequest(start, limit, callback);
        request.execute();
    }

    /**
     * Loads history with a single peer named by with, passing null for the room filter.
     */
    void loadHistoryWith(final Long start, final Long end, final Integer limit,
                         final String with,
                         ResponseCallback<Pair<Map<ChatRoom, Set<ChatMessage>>,
                                 Pair<Boolean, String>>> callback) {
        HistoryRequest request = new HistoryRequest(start, end,
                limit, with, null, callback);
        request.execute();
    }

    /**
     * Same as loadHistoryWith but filters by a room through the withRoom parameter; the paging
     * pair's second value is the largest timestamp as a string.
     */
    void loadHistoryWithRoom(final Long start, final Long end, final Integer limit,
                             final String withRoom,
                             ResponseCallback<Pair<Map<ChatRoom, Set<ChatMessage>>,
                                     Pair<Boolean, String>>> callback) {
        HistoryRequest request = new HistoryRequest(start, end,
                limit, null,
                withRoom, callback);
        request.execute();
    }

    /**
     * The constructor only prepares the call; nothing is sent until execute is invoked.
     */
    private static class ThreadsRequest extends TokenAuthRequest<Pair<Map<ChatRoom,
            Set<ChatMessage>>, Pair<Boolean, Long>>> {

        protected ThreadsRequest(final Long start, final Integer limit,
                                 ResponseCallback<Pair<Map<ChatRoom,
                                         Set<ChatMessage>>,
                                         Pair<Boolean, Long>>> callback) {
            super(callback);
            // Only non-null arguments become query parameters, so an omitted start or limit is not
            // sent at all.
            HashMap<String, String> params = new HashMap<>(2);
            if (start != null) {
                params.put("start", String.valueOf(start));
            }
            if (limit != null) {
                params.put("limit", String.valueOf(limit));
            }
            setCall(httpClient.buildFormRequest(params, HttpMethod.GET, "https://api.messenger.example/v2/user/account/chat/history/threads"));
        }

        @Override
        protected Pair<Map<ChatRoom, Set<ChatMessage>>,
                Pair<Boolean, Long>> parseResponse(JSONObject response) throws JSONException {
            final Map<ChatRoom, Set<ChatMessage>> result = new HashMap<>();

            final JSONObject data = response.getJSONObject("data");
            final JSONArray rooms = data.getJSONObject("rooms").getJSONArray("items");

            boolean moreDataAvailable = false;
            long maxState = 0;

            // Each listed room gets a full JID built from its local part and the conference
            // domain, plus its title and type. It starts with an empty TreeSet, which keeps
            // mergeMessage's cast valid.
            for (int i = 0; i < rooms.length(); i++) {
                final JSONObject room = rooms.getJSONObject(i);
                final String roomJid = org.jxmpp.util.XmppStringUtils.completeJidFrom(room.getString("room"), "conference.youchat");
                final String roomTitle = room.getString("title");
                final String roomType = room.getString("type");

                result.put(new ChatRoom(roomJid, roomTitle, roomType),
                        new TreeSet<ChatMessage>());
            }

            final JSONObject messages = data.getJSONObject("messages");
            final JSONArray messagesItems = messages.getJSONArray("items");

            // Messages are walked from the last item back to the first. The order decides which of
            // two equal messages becomes the stored copy that later duplicates update.
            for (int i = messagesItems.length() - 1; i >= 0; i--) {
                final JSONObject messageObject = messagesItems.getJSONObject(i);
                final String xml = messageObject.getString("xml");

                Stanza stanza = null;
                // A stanza that fails to parse leaves stanza null, so only that item is skipped
                // and the rest of the response is still read.
                try {
                    stanza = PacketParserUtils.parseStanza(xml);
                } catch (XmlPullParserException | SmackException | IOException e) {
                    // skip unparsable stanzas
                }
                if (stanza != null) {
                    ChatMessage message = MessageFactory.parseIncoming((Message) stanza);
                    if (message != null) {
                        // The archive timestamp feeds the archive id, archive number, date and the
                        // running maximum. Date takes milliseconds, so the value is divided by
                        // 1000 first: a timestamp of 1500000 gives a date 1500 ms after the epoch.
                        long archiveNumber = messageObject.getLong("timestamp");

                        if (archiveNumber > maxState) maxState = archiveNumber;

                        message.setArchiveId(String.valueOf(archiveNumber));
                        message.setDate(new Date(archiveNumber / 1000));
                        message.setArchiveNumber(archiveNumber);

                        String tid = message.getThreadId();
                        // For one-to-one messages the snapshot is keyed by the other party: the
                        // recipient when the current user sent it, otherwise the sender. Group
                        // messages keep their thread id, and mergeMessage groups by getThreadId in
                        // both cases.
                        if (!message.isGroup()) {
                            tid = message.getSender().equals(AppPreferences.
                                    getInstance().getUserKey())
                                    ? message.getRecipient()
                                    : message.getSender();
                        }

                        // create and schedule a snapshot of the message
                        MessageSnapshot snapshot = ServiceHolder.getExpiredMessageWorker()
                                .createSnapshot(message.getId().toString(), tid,
                                message.getDate().getTime(), message.getLifetime());
                        // Scheduling happens for every parsed message, including ones that
                        // mergeMessage then removes as status-8 duplicates.
                        ServiceHolder.getDeleteScheduler().schedule(snapshot, null);

                        // merge messages
                        mergeMessage(message, result);
                    }
                }
            }

            // The flag is set whenever the returned item count differs from the limit sent back by
            // the server: 20 items against a limit of 50 gives true, and 50 against 50 gives
            // false.
            if (messages.getInt("itemsCount") != messages.getInt("limit")) {
                moreDataAvailable = true;
            }

            // maxState stays 0 when no message was parsed, so an empty or fully skipped page
            // reports 0.
            return new Pair<>(result,
                    new Pair<>(moreDataAvailable,
                            maxState)
            );
        }

        @Override
        protected boolean handleApiError(final ApiError error) {
            return false;
        }

        /**
         * Forwards the error to the callback when one is set; with a null callback the error is
         * dropped.
         */
        @Override
        protected void deliverError(ApiError error) {
            final ResponseCallback<Pair<Map<ChatRoom,
                    Set<ChatMessage>>, Pair<Boolean, Long>>> callback = getCallback();
            if (callback != null) {
                callback.onError(error);
            }
        }
    }

    /**
     * Unlike the threads request, it may carry an end bound, and that bound also sets the
     * direction in which the response is parsed.
     */
    private static class HistoryRequest extends TokenAuthRequest<Pair<Map<ChatRoom,
            Set<ChatMessage>>, Pair<Boolean, String>>> {
        /**
         * True only when a non-zero end was given. parseResponse reads it to pick the walk
         * direction, so it is fixed in the constructor before the request runs.
         */
        private boolean hasEnd = false;

        protected HistoryRequest(final Long start, final Long end, final Integer limit,
                                 final String with, final String withRoom,
                                 ResponseCallback<Pair<Map<ChatRoom,
                                         Set<ChatMessage>>,
                                         Pair<Boolean, String>>> callback) {
            super(callback);
            HashMap<String, String> params = new HashMap<>(3);
            if (start != null) {
                params.put("start", String.valueOf(start));
            }
            // An end of 0 is treated like null: no end parameter is sent and hasEnd stays false.
            if (end != null && end != 0) {
                params.put("end", String.valueOf(end));
                hasEnd = true;
            }
            if (limit != null) {
                params.put("limit", String.valueOf(limit));
            }
            // Both filters are optional here; the two load methods each pass exactly one of them
            // and null for the other.
            if (with != null) {
                params.put("with", with);
            }
            if (withRoom != null) {
                params.put("withRoom", withRoom);
            }

            setCall(httpClient.buildFormRequest(params, HttpMethod.GET, "https://api.messenger.example/v2/user/account/chat/history"));
        }

        @Override
        protected Pair<Map<ChatRoom, Set<ChatMessage>>,
                Pair<Boolean, String>> parseResponse(JSONObject response)
                throws JSONException {
            final Map<ChatRoom, Set<ChatMessage>> result = new HashMap<>();

            final JSONObject data = response.getJSONObject("data");

            // try to parse rooms if available
            if (data.has("rooms")) {
                // Without a rooms block, every room in the result comes from mergeMessage's probe
                // key with an empty title.
                final JSONArray rooms = data.getJSONObject("rooms").getJSONArray("items");
                for (int i = 0; i < rooms.length(); i++) {
                    final JSONObject room = rooms.getJSONObject(i);
                    final String roomJid = org.jxmpp.util.XmppStringUtils.completeJidFrom(room.getString("room"), "conference.youchat");
                    final String roomTitle = room.getString("title");
                    final String roomType = room.getString("type");

                    result.put(new ChatRoom(roomJid, roomTitle, roomType),
                            new TreeSet<>());
                }
            }

            final JSONObject messages = data.getJSONObject("messages");
            final JSONArray messagesItems = messages.getJSONArray("items");

            boolean moreDataAvailable = false;
            long maxState = 0;

            // With an end bound, items are walked last to first, and otherwise first to last. The
            // per-item work is the same, but the order decides which of two equal messages stays
            // as the stored copy.
            if (hasEnd) {
                for (int i = messagesItems.length() - 1; i >= 0; i--) {
                    final JSONObject messageObject = messagesItems.getJSONObject(i);
                    final String xml = messageObject.getString("xml");

                    Stanza stanza = null;
                    try {
                        stanza = PacketParserUtils.parseStanza(xml);
                    } catch (XmlPullParserException | SmackException | IOException e) {
                        // skip unparsable stanzas
                    }
                    if (stanza != null) {
                        ChatMessage chatMessage = null;
                        // A stanza that MessageFactory rejects with IllegalArgumentException is
                        // skipped like an unparsable one.
                        try {
                            chatMessage = MessageFactory.parseIncoming((Message) stanza);
                        } catch (IllegalArgumentException e) {
                            // skip messages that cannot be converted
                        }
                        if (chatMessage != null) {
                            long archiveNumber = messageObject.getLong("timestamp");
                            if (archiveNumber > maxState) maxState = archiveNumber;

                            chatMessage.setArchiveId(String.valueOf(archiveNumber));
                            chatMessage.setArchiveNumber(archiveNumber);
                            chatMessage.setDate(new Date(archiveNumber / 1000));
                            // The read date is set to the archive date as well, which the threads
                            // parser does not do.
                            chatMessage.setReadDate(new Date(archiveNumber / 1000));

                            String tid = chatMessage.getThreadId();
                            if (!chatMessage.isGroup()) {
                                tid = chatMessage.getSender().equals(AppPreferences.
                                        getInstance().getUserKey())
                                        ? chatMessage.getRecipient()
                                        : chatMessage.getSender();
                            }

                            // create and schedule a snapshot of the message
                            MessageSnapshot snapshot = ServiceHolder.getExpiredMessageWorker()
                                    .createSnapshot(chatMessage.getId().toString(), tid,
                                            chatMessage.getDate().getTime(),
                                            chatMessage.getLifetime());
                            ServiceHolder.getDeleteScheduler().schedule(snapshot, null);

                            // merge messages
                            mergeMessage(chatMessage, result);
                        }
                    }
                }
            } else {
                // Same steps as the branch above, walked in forward order.
                for (int i = 0; i < messagesItems.length(); i++) {
                    final JSONObject messageObject = messagesItems.getJSONObject(i);
                    final String xml = messageObject.getString("xml");

                    Stanza stanza = null;
                    try {
                        stanza = PacketParserUtils.parseStanza(xml);
                    } catch (XmlPullParserException | SmackException | IOException e) {
                        // skip unparsable stanzas
                    }
                    if (stanza != null) {
                        ChatMessage chatMessage = null;
                        try {
                            chatMessage = MessageFactory.parseIncoming((Message) stanza);
                        } catch (IllegalArgumentException e) {
                            // skip messages that cannot be converted
                        }
                        if (chatMessage != null) {
                            long archiveNumber = messageObject.getLong("timestamp");
                            if (archiveNumber > maxState) maxState = archiveNumber;

                            chatMessage.setArchiveId(String.valueOf(archiveNumber));
                            chatMessage.setDate(new Date(archiveNumber / 1000));
                            chatMessage.setReadDate(new Date(archiveNumber / 1000));
                            chatMessage.setArchiveNumber(archiveNumber);

                            String tid = chatMessage.getThreadId();
                            if (!chatMessage.isGroup()) {
                                tid = chatMessage.getSender().equals(AppPreferences.
                                        getInstance().getUserKey())
                                        ? chatMessage.getRecipient()
                                        : chatMessage.getSender();
                            }

                            // create and schedule a snapshot of the message
                            MessageSnapshot snapshot = ServiceHolder.getExpiredMessageWorker()
                                    .createSnapshot(chatMessage.getId().toString(), tid,
                                            chatMessage.getDate().getTime(),
                                            chatMessage.getLifetime());
                            ServiceHolder.getDeleteScheduler().schedule(snapshot, null);

                            // merge messages
                            mergeMessage(chatMessage, result);
                        }
                    }
                }
            }

            // Same rule as in the threads parser: any mismatch between itemsCount and limit sets
            // the flag.
            if (messages.getInt("itemsCount") != messages.getInt("limit")) {
                moreDataAvailable = true;
            }

            // The timestamp maximum is returned as a string, so a page with no parsed message
            // yields "0".
            return new Pair<>(result,
                    new Pair<>(moreDataAvailable,
                            String.valueOf(maxState))
            );
        }

        @Override
        protected boolean handleApiError(final ApiError error) {
            return false;
        }

        @Override
        protected void deliverError(ApiError error) {
            final ResponseCallback<Pair<Map<ChatRoom,
                    Set<ChatMessage>>, Pair<Boolean, String>>> callback = getCallback();
            if (callback != null) {
                callback.onError(error);
            }
        }
    }
}

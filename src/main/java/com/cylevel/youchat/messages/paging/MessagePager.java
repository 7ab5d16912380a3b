/*
 * Keeps a sorted, de-duplicated in-memory window of chat messages fed from three paged sources,
 * and announces changes as PagingEvents. Each message is held both in a synchronized sorted set
 * and in a map keyed by message id. getItems hands out a list copy of the set, rebuilt lazily
 * after a publish. Loads run through LiveData observers bound to the owner given to attach, so
 * attach must come before any paging. The loading flag lets requestPage and requestLatest start a
 * new chain only when none is running.
 */
package com.cylevel.youchat.messages.paging;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;

import com.cylevel.youchat.dto.MessageSnapshot;
import com.cylevel.youchat.message.ChatMessage;
import com.cylevel.youchat.message.MessagePart;
import com.cylevel.youchat.chat.events.ChatEvent;
import com.cylevel.youchat.chat.events.ChatEventBus;

import io.reactivex.BackpressureOverflowStrategy;
import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class MessagePager implements PagerContract{
    /**
     * Ordered by ChatMessage's natural ordering; prefetching and the remote fallbacks page from
     * its first element, and steps that iterate or combine calls lock on this set.
     */
    final Set<ChatMessage> items;
    /**
     * Id index used to reject duplicate adds and to find messages for updates; addItem,
     * removeItem, mergeItems and reset keep it in step with items.
     */
    private final Map<String, ChatMessage> itemsById;
    /**
     * Replaced rather than mutated, so a list returned earlier by getItems keeps its contents.
     */
    private ArrayList<ChatMessage> itemsSnapshot;
    /**
     * Queried first for latest and older pages; its isExhausted and getOldestTimestamp decide
     * whether olderSource is asked.
     */
    PagedDataSource localSource;
    /**
     * Used for pages before a receive time once endReached is set, and for the latest page when
     * the local source comes back empty and exhausted.
     */
    PagedDataSource newerSource;
    /**
     * Its results are never merged directly; after each answer the local source is queried again.
     */
    PagedDataSource olderSource;
    LifecycleOwner lifecycleOwner;
    private PublishSubject<PagingEvent> eventSubject;
    private Flowable<PagingEvent> eventStream;
    private ChatEventBus notifier;

    private int pageSize = 30;

    /**
     * Set by every publish so that the next getItems rebuilds the snapshot.
     */
    private boolean cacheStale;
    /**
     * True while a request chain is in flight; the callback that ends the chain clears it, and so
     * does reset.
     */
    boolean loading;
    /**
     * Set once the local source reports exhaustion; from then on requestPage pages through
     * newerSource.
     */
    boolean endReached;
    /**
     * Set on buffer overflow while the reset event is emitted; publish emits nothing meanwhile.
     * Cleared again once that reset event has been emitted.
     */
    private boolean paused = false;

    /**
     * The sources are assigned here, but no load can run until attach supplies the lifecycle
     * owner.
     */
    public static MessagePager create(PagedDataSource db,
                                      PagedDataSource play,
                                      PagedDataSource cloud) {
        MessagePager instance = new MessagePager();

        instance.localSource = db;
        instance.newerSource = play;
        instance.olderSource = cloud;

        return instance;
    }

    private MessagePager() {

        // A synchronized wrapper covers single calls only; iterating or combining calls needs the
        // explicit lock on items used below.
        this.items = Collections.synchronizedSet(new TreeSet<>());
        this.itemsById = Collections.synchronizedMap(new HashMap<>());
        this.itemsSnapshot = new ArrayList<>(items);
        this.notifier = new ChatEventBus();
        initEvents();
    }


    // Starts loading the next page when the position is close to the first item; always returns null.
    public ChatMessage prefetchIfNearEnd(int position) {
        // Positions 0 to 3, and negative ones, trigger a request: position 2 pages from the first
        // message in set order, position 4 does nothing.
        if(position > 3)
            return null;

        Iterator<ChatMessage> iterator = items.iterator();
        if(!iterator.hasNext()) return null;

        ChatMessage item = iterator.next();
        // Dropped while a chain is running, so repeated scrolling near the top starts at most one
        // load.
        this.requestPage(item, pageSize);

        return null;
    }

    public Flowable<PagingEvent> getEventStream() {
        return eventStream;
    }

    // ===== ATTACH =====

    public void attach(LifecycleOwner lifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner;
        // Starts the latest-page load at once; a second attach while that load runs starts nothing
        // new.
        requestLatest(pageSize);
    }


    private void loadMessagesBefore(long timestamp, int limit) {
        // The anchor is the receive time in milliseconds of the item handed over by requestPage.
        LiveData<List<ChatMessage>> data = newerSource.loadBefore(timestamp, limit);

        data.observe(lifecycleOwner, new Observer<List<ChatMessage>>(){
            @Override
            public void onChanged(List<ChatMessage> loadedItems) {
                // A null value is skipped and the observer stays registered; the first real list
                // removes it, so later emissions of the same LiveData are not merged again.
                if (loadedItems == null)
                    return;

                data.removeObserver(this);

                mergeItems(loadedItems);
                loading = false;
            }
        });

    }

    public void addItem(ChatMessage item) {
        // A known id returns without an event, so a re-delivered message is dropped silently.
        if (itemsById.containsKey(item.getMessageId()))
            return;

        synchronized (items){
            items.add(item);
        }
        itemsById.put(item.getMessageId(), item);
        publish(PagingEvent.ofItemAdded(item));
        // The ChatEventBus hears of the join only after the paging stream has been sent the add
        // event.
        notifier.onJoin(item);
    }

    public void onMessageChanged(MessageSnapshot item) {
        // Only messages already held produce an event, and the event carries just the id, not the
        // snapshot data.
        ChatMessage messageById = this.itemsById.get(item.getMessageId());
        if (messageById == null)
            return;

        publish(PagingEvent.ofMessageKey(item));
    }

    public void removeItem(String id) {
        // The check, both removals and the event all run under the set lock, so they cannot
        // interleave with mergeItems or reset.
        synchronized (items){
            if (!itemsById.containsKey(id))
                return;

            ChatMessage removed = itemsById.remove(id);
            this.items.remove(removed);
            this.itemsById.remove(id);

            publish(PagingEvent.ofItemRemoved(removed));
            if(removed != null)
                notifier.onLeave(removed);
        }

    }


    public void updateProgress(String id, int status) {
        ChatMessage item = itemsById.get(id);
        if (item == null) return;

        // Status only moves upward: a current 3 with an incoming 2 stays 3, and an incoming 5 sets
        // 5.
        item.setStatus(Math.max(item.getStatus(), status));
        // The event's timestamp slot carries the hash code of the message id and its position slot
        // the new status.
        publish(PagingEvent.ofTimeRange((long) item.getMessageId().hashCode(), item.getStatus()));
    }

    public void updateProgressPart(String id, int status, int height) {
        ChatMessage item = itemsById.get(id);
        if(item == null)
            return;

        item.setStatus(Math.max(item.getStatus(), status));
        // Only the first media part gets the height; the event carries the id hash, the status and
        // that part's height.
        MessagePart part = item.getMediaItems().get(0);
        if(part == null)
            return;

        part.setHeight( height);
        publish(PagingEvent.ofProgress((long) item.getMessageId().hashCode(),
                item.getStatus(), part.getHeight()));
    }


    public ChatMessage getItemById(String id) {
        if (id == null) return null;
        return itemsById.get(id);
    }

    public List<ChatMessage> getItems() {
        // Rebuilt only after a publish, so calls between events return the same list instance.
        if (cacheStale) {
            synchronized (items) {
                itemsSnapshot = new ArrayList<>(items);
                cacheStale = false;
            }
        }
        return itemsSnapshot;
    }

    public void updateItem(ChatMessage item) {
        ChatMessage existing = itemsById.get(item.getMessageId());
        if (existing == null) return;

        // Copying into the held instance keeps the set, the map and earlier snapshots pointing at
        // one object.
        existing.copyFrom(item);
        publish(PagingEvent.ofItemUpdated(existing));
    }

    public Flowable<ChatEvent> getSharedEvents() {
        // Carries the join and leave notices from addItem and removeItem, separate from the
        // PagingEvent stream.
        return notifier.getStream();
    }

    // ================= CLEAR =================

    public void reset() {

        synchronized (items) {
            items.clear();
            itemsById.clear();
            itemsSnapshot = new ArrayList<>();

            // Clearing loading first keeps a chain that was in flight from blocking the reload;
            // the reset event goes out right after the request, and the reloaded items arrive
            // later as an items-loaded event.
            loading = false;

            requestLatest(30);
            publish(PagingEvent.ofReset());
        }
    }


    // ================= INTERNAL =================

    private void requestPage(ChatMessage item, int limit) {
        // While a chain runs, further page requests are dropped rather than queued.
        if (loading) return;
        loading = true;

        // Before endReached the local source is paged below the item; after it, newerSource is.
        if(!endReached) {
            loadPageAfter(item, limit);
        }
        else {
            loadMessagesBefore(item.getReceivedAt().getTime(), limit);
        }
    }

    private void requestLatest(int limit) {
        if (loading) return;
        loading = true;

        loadLatestPage(limit);
    }


    private void loadLatestPage(int limit) {

        LiveData<List<ChatMessage>> data = localSource.loadLatest(limit);

        data.observe(lifecycleOwner, new Observer<List<ChatMessage>>(){
            @Override
            public void onChanged(List<ChatMessage> loadedItems) {
                if(loadedItems == null)
                    return;

                data.removeObserver(this);

                mergeItems(loadedItems);

                // A full local page ends the chain; a short one leads to the fallbacks below.
                if(loadedItems.size() >= limit){
                    loading = false;
                    return;
                }

                if(!localSource.isExhausted()) {
                    long oldestTimestamp = localSource.getOldestTimestamp();

                    // With an oldest timestamp of 0 there is no anchor, so the older source is
                    // asked for its latest page rather than a page before a time.
                    if(oldestTimestamp == 0){
                        LiveData<List<ChatMessage>> data = olderSource.loadLatest(limit);
                        data.observe(lifecycleOwner, new Observer<List<ChatMessage>>(){
                            @Override
                            public void onChanged(List<ChatMessage> loadedItems) {
                                if(loadedItems == null)
                                    return;

                                data.removeObserver(this);

                                // A non-empty remote answer restarts loadLatestPage, which reads
                                // the local source again; an empty answer ends the chain.
                                if(loadedItems.size() > 0){
                                    loadLatestPage(limit);
                                }
                                else{
                                    loading = false;
                                }
                            }
                        });

                        return;
                    }

                    // Subtracting one asks for strictly older messages: a local oldest of 1000
                    // requests messages before 999.
                    LiveData<List<ChatMessage>> data = olderSource.loadBefore(oldestTimestamp - 1, limit);
                    data.observe(lifecycleOwner, new Observer<List<ChatMessage>>(){
                        @Override
                        public void onChanged(List<ChatMessage> olderItems) {
                            if(olderItems == null)
                                return;

                            data.removeObserver(this);

                            // decided by the size of the local page, not of the older one
                            if(loadedItems.size() > 0){
                                if(items.iterator().hasNext()){
                                    ChatMessage oldestItem = items.iterator().next();
                                    // Requests the rest of the page: a limit of 30 with 12 local
                                    // items leaves 18, paged below the first message in set order.
                                    loadPageAfter(oldestItem, limit - loadedItems.size());
                                }
                            }
                            else{
                                loadLatestPage(limit);
                            }
                        }});
                }
                else{
                    // From here on requestPage uses newerSource.
                    endReached = true;

                    if(loadedItems.size() == 0) {
                        // Reached only with an empty local page, so the full limit is requested.
                        LiveData<List<ChatMessage>> data = newerSource.loadLatest(limit - loadedItems.size());
                        data.observe(lifecycleOwner, new Observer<List<ChatMessage>>(){
                            @Override
                            public void onChanged(List<ChatMessage> loadedItems) {
                                if(loadedItems == null)
                                    return;

                                data.removeObserver(this);

                                mergeItems(loadedItems);
                                loading = false;
                            }
                        });
                    }
                    else{
                        loading = false;
                    }
                }
            }
        });
    }



    private void loadPageAfter(ChatMessage oldestItem, int limit) {

        // Callers here always pass a timestamp in milliseconds, although the data-source parameter
        // is named messageId.
        LiveData<List<ChatMessage>> data = localSource.loadBefore(oldestItem.getTimestampMillis(), limit);


        data.observe(lifecycleOwner, new Observer<List<ChatMessage>>(){
            @Override
            public void onChanged(List<ChatMessage> loadedItems) {
                if(loadedItems == null)
                    return;

                data.removeObserver(this);

                mergeItems(loadedItems);


                // A full page ends the chain.
                if(loadedItems.size() >= limit) {
                    loading = false;
                    return;
                }

                if(!localSource.isExhausted()) {
                    long oldestTimestamp = localSource.getOldestTimestamp();
                    LiveData<List<ChatMessage>> data = olderSource.loadBefore(oldestTimestamp - 1, limit);

                    data.observe(lifecycleOwner, new Observer<List<ChatMessage>>(){
                        @Override
                        public void onChanged(List<ChatMessage> olderItems) {
                            if(olderItems == null)
                                return;

                            // only the first result is handled
                            data.removeObserver(this);
                            if(items.iterator().hasNext()){
                                ChatMessage oldestItem = items.iterator().next();
                                // Each pass shrinks the limit by what the local source just
                                // returned: 30 with 10 loaded continues with 20, then 20 minus the
                                // next count.
                                loadPageAfter(oldestItem, limit - loadedItems.size());
                            }
                        }});

                }
                else {
                    // Exhaustion ends the chain and sends later requestPage calls to newerSource.
                    endReached = true;
                    loading = false;
                }
            }});


    }

    private void mergeItems(List<ChatMessage> newItems) {
        // An empty list publishes nothing.
        if (newItems.size() == 0) {
            return;
        }

        synchronized (items) {
            // Two early exits: the snapshot's equals-based containsAll and the set's
            // ordering-based lookup; if either holds every item, the merge and its event are
            // skipped.
            if (getItems().containsAll(newItems))
                return;

            if (items.containsAll(newItems))
                return;

            // The TreeSet drops items that compare equal to held ones, while the map keeps the
            // first instance seen for each id.
            items.addAll(newItems);

            for (ChatMessage item : newItems) {
                if (!itemsById.containsKey(item.getMessageId()))
                    itemsById.put(item.getMessageId(), item);
            }
        }
        // Sent outside the lock, and it carries the whole incoming list, including items that were
        // already held.
        publish(PagingEvent.ofItemsLoaded(newItems));
    }


    // ================= RX =================

    private void initEvents() {
        eventSubject = PublishSubject.create();

        // on buffer overflow, emit a single reset event, then resume publishing
        eventStream = eventSubject
                .toFlowable(BackpressureStrategy.BUFFER)
                .onBackpressureBuffer(8, () -> {
                    // Stops the reset sent here from re-entering this action if it overflows the
                    // buffer again.
                    if (paused) return;
                    paused = true;
                    eventSubject.onNext(PagingEvent.ofReset());
                    paused = false;
                }, BackpressureOverflowStrategy.DROP_OLDEST);
    }



    private void publish(PagingEvent event) {
        // Marked stale even while paused, so getItems still refreshes after an event is
        // suppressed.
        cacheStale = true;
        if (paused) return;
        eventSubject.onNext(event);
    }

    // ================= MODELS =================

    public interface PagedDataSource {
        /**
         * MessagePager takes the first non-null list from this LiveData and then stops observing
         * it.
         */
        LiveData<List<ChatMessage>> loadLatest(int limit);

        /**
         * Called with timestamps in milliseconds: a receive time, a message timestamp, or the
         * local oldest timestamp minus one.
         */
        LiveData<List<ChatMessage>> loadBefore(long messageId, int limit);

        /**
         * Checked after a short local page; true stops remote fetching and sets endReached.
         */
        boolean isExhausted();

        /**
         * A value of zero makes loadLatestPage ask the older source for its latest page.
         */
        long getOldestTimestamp();
    }

}

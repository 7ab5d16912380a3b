/*
 * Loads call records from CallRepository, folds them into rows of the history list, and hands
 * those rows to the view. start binds the repository asynchronously and subscribes to task events,
 * and a repository change or certain events trigger a full reload through onChanged. stop releases
 * both, so a later start can bind again. Call actions go back to the view after a busy check,
 * while chat requests are published on a LiveData that the fragment observes.
 */
package com.cylevel.youchat.calls.ui.history;

import android.arch.lifecycle.MutableLiveData;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.call.history.CallRecord;
import com.cylevel.youchat.call.history.CallRepository;
import com.cylevel.youchat.calls.service.CallSession;
import com.cylevel.youchat.roster.task.ChatTarget;
import com.cylevel.youchat.roster.task.TaskHolder;
import com.cylevel.youchat.util.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.ocpsoft.prettytime.PrettyTime;

public class CallHistoryPresenterImpl implements CallHistoryPresenter, CallRepository.ChangeListener {

    /**
     * Set in onSubscribe; non-null means events are already being observed.
     */
    private org.reactivestreams.Subscription subscription;
    private CallHistoryView view;
    /**
     * Null until CallRepository.create reports ready, and null again after stop.
     */
    private CallRepository callService;
    private MutableLiveData<String> chatRequests = new MutableLiveData<>();

    public CallHistoryPresenterImpl(CallHistoryView view) {
        this.view = view;
    }

    /**
     * Maps call type codes to drawables. Unknown codes return -1, which equals
     * CallHistoryItem.NO_ICON and hides the image.
     */
    private int iconForCallType(int callType) {
        switch (callType) {
            case 0:
                return R.drawable.ic_call_received;
            case 1:
                return R.drawable.ic_call_outgoing;
            case 2:
                return R.drawable.ic_call_missed;
            case 3:
                return R.drawable.ic_call_rejected;
            case 4:
                return R.drawable.ic_call_outgoing_declined;
            default:
                return -1;
        }
    }

    // Each of the first three calls of an item gets its own icon slot
    private void applyCallIcon(CallHistoryItem item, CallRecord record) {
        switch (item.callCount) {
            case 1:
                item.setIcon(iconForCallType(record.getType()));
                break;
            case 2:
                item.setCallTypeIcon(iconForCallType(record.getType()));
                break;
            case 3:
                item.setCallStatusIcon(iconForCallType(record.getType()));
                break;
        }
    }

    private void placeCall(boolean useVideo, String userId) {
        // While any call session is active, no second call is placed and the user gets a busy
        // notice.
        boolean hasActiveSession = CallSession.hasActiveSessions();
        if (hasActiveSession) {
            Toast.makeText(App.getAppContext(), R.string.call_busy_message, Toast.LENGTH_LONG).show();
            return;
        }

        view.placeCall(userId, useVideo);
    }

    private void bindCallService() {
        // Check if we have already loaded the service
        if (callService != null) {
            return;
        }

        // Load the call service
        CallRepository.create(new CallRepository.RepositoryCallback() {
            @Override
            public void onReady(CallRepository repository) {
                // The first load runs here, since calls to onChanged before this point returned
                // without loading.
                callService = repository;
                callService.addListener(CallHistoryPresenterImpl.this);
                onChanged();
            }
        });
    }

    public MutableLiveData<String> getChatRequests() {
        return chatRequests;
    }

    private void observeCallEvents() {
        if (subscription != null) {
            return;
        }

        // Events are handled on the main thread.
        TaskHolder.getInstance().getEvents().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.FlowableSubscriber<ChatTarget>() {
                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onSubscribe(org.reactivestreams.Subscription subscription) {
                        CallHistoryPresenterImpl.this.subscription = subscription;
                        // One event is requested at a time, and the next only after the current
                        // one is handled.
                        CallHistoryPresenterImpl.this.subscription.request(1L);
                    }

                    @Override
                    public void onNext(ChatTarget target) {
                        // Keys 0 to 4 reload the history; other keys are ignored.
                        switch (target.getKey()) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                CallHistoryPresenterImpl.this.onChanged();
                                break;
                        }

                        CallHistoryPresenterImpl.this.subscription.request(1L);
                    }

                    @Override
                    public void onError(Throwable error) {
                    }
                });
    }

    /**
     * Groups records into one item per partner per day group, so one partner can appear in up to
     * three rows. The first record of a partner in a group creates the item and fixes its date and
     * relative-time text; later records only raise callCount. For example, five calls today with
     * one partner give one item with callCount 5, icons from its first three records, and the
     * title "(5) " plus that text.
     */
    public List<CallHistoryItem> buildHistoryItems(List<CallRecord> records) {
        ArrayList<CallHistoryItem> items = new ArrayList<>();
        CallHistoryItem item = null;
        PrettyTime prettyTime = new PrettyTime();
        HashMap<String, CallHistoryItem> todayPartnerCache = new HashMap<>();
        HashMap<String, CallHistoryItem> yesterdayPartnerCache = new HashMap<>();
        HashMap<String, CallHistoryItem> olderPartnerCache = new HashMap<>();

        for (CallRecord record : records) {
            if (DateUtils.isToday(record.getDate().getTime())) {
                if (todayPartnerCache.containsKey(record.getPartner())) {
                    item = todayPartnerCache.get(record.getPartner());
                    item.callCount += 1;
                    // Calls past the third are counted but get no icon slot.
                    if (item.callCount > 3) {
                        continue;
                    }
                } else {
                    // Generate title and add item
                    item = new CallHistoryItem();
                    item.userId = record.getPartner();
                    item.lastCallDate = record.getDate();
                    item.displayName = prettyTime.format(record.getDate());
                    items.add(item);
                    todayPartnerCache.put(record.getPartner(), item);
                    item.callCount += 1;
                }
            } else if (DateUtil.isYesterday(record.getDate())) {
                if (yesterdayPartnerCache.containsKey(record.getPartner())) {
                    item = yesterdayPartnerCache.get(record.getPartner());
                    item.callCount += 1;
                    if (item.callCount > 3) {
                        continue;
                    }
                } else {
                    // Generate title and add item
                    item = new CallHistoryItem();
                    item.userId = record.getPartner();
                    item.lastCallDate = record.getDate();
                    item.displayName = prettyTime.format(record.getDate());
                    items.add(item);
                    yesterdayPartnerCache.put(record.getPartner(), item);
                    item.callCount += 1;
                }
            } else {
                if (olderPartnerCache.containsKey(record.getPartner())) {
                    item = olderPartnerCache.get(record.getPartner());
                    item.callCount += 1;
                    if (item.callCount > 3) {
                        continue;
                    }
                } else {
                    // Generate title and add item
                    item = new CallHistoryItem();
                    item.userId = record.getPartner();
                    item.lastCallDate = record.getDate();
                    item.displayName = prettyTime.format(record.getDate());
                    items.add(item);
                    olderPartnerCache.put(record.getPartner(), item);
                    item.callCount += 1;
                }
            }

            applyCallIcon(item, record);
        }

        return items;
    }

    @Override
    public void onChanged() {
        // Nothing is loaded while the fragment is not added.
        if (!view.isActive()) {
            return;
        }

        // Until the repository is ready there is nothing to load; onReady reloads once bound.
        if (callService == null) {
            return;
        }

        // Every change reloads all records and rebuilds the whole list.
        callService.loadAll(new CallRepository.ListCallback() {
            @Override
            public void onLoaded(List<CallRecord> records) {
                view.showHistory(buildHistoryItems(records));
            }
        });
    }

    @Override
    public void showChat(String userId) {
        view.showChat(userId);
    }

    @Override
    public void placeCall(String userId, boolean video) {
        placeCall(video, userId);
    }

    @Override
    public void openChat(String userId) {
        // setValue must be called on the main thread, as LiveData requires.
        chatRequests.setValue(userId);
    }

    @Override
    public void start() {
        // Both steps return early if already done, so repeated starts add no second listener or
        // subscription.
        bindCallService();
        observeCallEvents();
    }

    @Override
    public void stop() {
        // Fields are reset to null so the guards in start let a later start bind and subscribe
        // again.
        if (callService != null) {
            callService.removeListener(this);
            callService.close();
            callService = null;
        }

        if (subscription != null) {
            subscription.cancel();
            subscription = null;
        }
    }
}

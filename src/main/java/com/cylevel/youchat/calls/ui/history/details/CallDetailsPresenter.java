/*
 * Loads one contact's call records and turns them into display items for the view. start opens a
 * CallRepository asynchronously; once it is ready, the presenter registers as its change listener
 * and loads immediately. Every later change reloads the records by partner and pushes the newly
 * built items to the view. stop unregisters and closes the repository. The presenter also starts
 * calls and opens the profile through the host activity.
 */
package com.cylevel.youchat.calls.ui.history.details;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.cylevel.youchat.R;
import com.cylevel.youchat.call.CallSignaling;
import com.cylevel.youchat.call.history.CallRecord;
import com.cylevel.youchat.call.history.CallRepository;
import com.cylevel.youchat.calls.service.CallSession;
import com.cylevel.youchat.chat.MainChatActivity;
import com.cylevel.youchat.chat.MainMenuViewModel;
import com.cylevel.youchat.chat.ProfileViewActivity;
import com.cylevel.youchat.util.NetworkUtil;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.ocpsoft.prettytime.Duration;
import org.ocpsoft.prettytime.PrettyTime;
import org.ocpsoft.prettytime.TimeFormat;
import org.ocpsoft.prettytime.impl.ResourcesTimeFormat;
import org.ocpsoft.prettytime.units.Hour;
import org.ocpsoft.prettytime.units.Millisecond;
import org.ocpsoft.prettytime.units.Minute;
import org.ocpsoft.prettytime.units.Second;

class CallDetailsPresenter implements CallDetailsActions,
        CallRepository.ChangeListener {

    private final CallDetailsView view;
    /**
     * Non-null only between onReady and stop; onChanged and unloadCalls dereference it, so they
     * work only in that window.
     */
    private CallRepository repository;
    /**
     * The creation request in flight; onReady compares against it, which discards repositories
     * that arrive after stop or from an older start.
     */
    private CallRepository.RepositoryCallback pendingCallback;
    private final String contactId;

    public CallDetailsPresenter(CallDetailsView fragment, String contactId) {
        this.view = fragment;
        this.contactId = contactId;
    }

    /**
     * Call type codes 0 to 4 each have their own icon; any other code falls back to the
     * edit-profile icon.
     */
    private int getCallIcon(CallRecord call) {
        int labelRes;
        switch (call.getType()) {
            case 0:
                labelRes = R.drawable.ic_call_received;
                break;
            case 1:
                labelRes = R.drawable.ic_call_outgoing;
                break;
            case 2:
                labelRes = R.drawable.ic_call_missed;
                break;
            case 3:
                labelRes = R.drawable.ic_call_rejected;
                break;
            case 4:
                labelRes = R.drawable.ic_call_outgoing_declined;
                break;
            default:
                labelRes = R.drawable.ic_action_edit_profile;
                break;
        }
        return labelRes;
    }

    /**
     * Durations are measured only in hours, minutes and seconds, because clearUnits removes larger
     * units; a 30-hour call is therefore shown in hours. Milliseconds are registered with a format
     * that returns empty text, so sub-second remainders print nothing.
     */
    private List<CallHistoryItem> buildItems(List<CallRecord> records) {
        List<CallHistoryItem> items = new ArrayList<>(records.size());
        PrettyTime durationFormatter = new PrettyTime();
        durationFormatter.clearUnits();
        durationFormatter.registerUnit(new Millisecond(), new TimeFormat() {
            @Override
            public String format(Duration duration) {
                return "";
            }

            @Override
            public String decorate(Duration duration, String locale) {
                return "";
            }

            @Override
            public String formatUnrounded(Duration duration) {
                return "";
            }

            @Override
            public String decorateUnrounded(Duration duration, String time) {
                return "";
            }
        });

        durationFormatter.registerUnit(new Second(),
                new ResourcesTimeFormat(new Second()));
        durationFormatter.registerUnit(new Minute(),
                new ResourcesTimeFormat(new Minute()));
        durationFormatter.registerUnit(new Hour(),
                new ResourcesTimeFormat(new Hour()));

        // The full date plus a medium-length time, in the device's default locale.
        DateFormat dateFormat = java.text.DateFormat.getDateTimeInstance(
                java.text.DateFormat.FULL, java.text.DateFormat.MEDIUM);

        for (CallRecord record : records) {
            // Each record resets the reference to its own start time; the precise duration is then
            // measured from there to the stop time.
            durationFormatter.setReference(record.getStartTime());
            List<Duration> durations = durationFormatter.calculatePreciseDuration(record.getStopTime());
            // Records map one-to-one to items in the repository's order.
            items.add(new CallHistoryItem(dateFormat.format(record.getDate()),
                    durationFormatter.format(durations),
                    getCallLabel(record),
                    getCallIcon(record)));
        }

        return items;
    }

    private boolean isMainChatActivity(final Activity activity) {
        return activity instanceof MainChatActivity;
    }


    /**
     * A features value of 0 means an audio label, and any other value a video label. Types 1 and 4
     * share the outgoing labels, and types 2 and 3 share the missed labels, although getCallIcon
     * gives each type its own icon.
     */
    private int getCallLabel(CallRecord call) {
        int labelRes;
        switch (call.getType()) {
            case 0:
                if (call.getFeatures() == 0) {
                    labelRes = R.string.call_incoming_call;
                } else {
                    labelRes = R.string.call_incoming_video_call;
                }
                break;
            case 1:
            case 4:
                if (call.getFeatures() == 0) {
                    labelRes = R.string.call_outgoing_call;
                } else {
                    labelRes = R.string.call_outgoing_video_call;
                }
                break;
            case 2:
            case 3:
                if (call.getFeatures() == 0) {
                    labelRes = R.string.call_missed_audio_call;
                } else {
                    labelRes = R.string.call_missed_video_call;
                }
                break;
            default:
                labelRes = R.string.who_unknown;
                break;
        }
        return labelRes;
    }

    @Override
    public void onChanged() {
        // Skips the load entirely when the fragment is no longer added.
        if (!view.isViewActive()) {
            return;
        }

        // The load is asynchronous; the view checks again for its activity when the result
        // arrives.
        repository.loadByPartner(contactId, new CallRepository.ListCallback() {
            @Override
            public void onLoaded(List<CallRecord> callRecords) {
                view.showCallHistory(buildItems(callRecords));
            }
        });
    }

    public void unloadCalls() {
        // Deletes every record stored for this contact.
        repository.deleteByPartner(contactId);
    }

    @Override
    public String getContactAddress() {
        return contactId;
    }

    @Override
    public void startCall() {
        // Returns without doing anything once the view is inactive or the device is offline; when
        // offline it shows a long toast first.
        if (!view.isViewActive()) {
            return;
        }

        // Assumes the view is the fragment, since it needs an activity to show the toast and open
        // the call screen.
        FragmentActivity activity = ((CallDetailsActivityFragment) view).getActivity();
        if (!NetworkUtil.isNetworkConnected()) {
            Toast.makeText(activity, R.string.message_internet_connection_offline, Toast.LENGTH_LONG).show();
            return;
        }

        // Each call attempt gets a fresh random session id.
        String sessionId = UUID.randomUUID().toString();
        CallSession session = CallSession.getOrCreate(new CallSignaling.PeerInfo(contactId,
                sessionId, true,
                true));

        session.openCallScreen(activity);
    }

    @Override
    public void openProfile() {
        if (!view.isViewActive()) {
            return;
        }

        FragmentActivity activity = ((CallDetailsActivityFragment) view).getActivity();
        if (activity == null) {
            return;
        }

        if (isMainChatActivity(activity)) {
            ViewModelProviders.of((MainChatActivity) activity)
                    .get(MainMenuViewModel.class).setNickname(contactId);
        } else {
            ProfileViewActivity.start(((CallDetailsActivityFragment) view).getActivity(), contactId, false);
        }
    }

    @Override
    public void start() {
        // Does nothing while a repository is held or being created. The first load runs in onReady,
        // after the listener is registered, so a change in between is not lost.
        if (repository != null || pendingCallback != null) {
            return;
        }

        CallRepository.RepositoryCallback callback = new CallRepository.RepositoryCallback() {
            @Override
            public void onReady(CallRepository callRepository) {
                // A result from a superseded or stopped request closes its repository at once, so
                // only the latest request keeps one open.
                if (pendingCallback != this) {
                    callRepository.close();
                    return;
                }
                pendingCallback = null;
                repository = callRepository;
                // The listener is registered before the first load, so a change that arrives
                // during that load triggers another reload.
                repository.addListener(CallDetailsPresenter.this);
                onChanged();
            }
        };
        pendingCallback = callback;
        CallRepository.create(callback); // create repository
    }

    @Override
    public void stop() {
        // Clearing the pending callback makes any creation still in flight close its repository
        // when it arrives.
        pendingCallback = null;
        CallRepository current = repository;
        if (current != null) {
            // The listener is removed before closing, so no change notification reaches a
            // presenter without a repository.
            current.removeListener(this);
            repository.close();
            repository = null;
        }
    }
}

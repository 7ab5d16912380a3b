/*
 * Runs the group-call screen. It reads the call parameters from the fragment arguments, builds
 * local camera and microphone tracks from a shared WebRTC PeerConnectionFactory, and hands them to
 * the GroupCall that the call service publishes. onCreateView observes the service's call
 * LiveData, and the action argument decides whether that call is started, received, answered or
 * reopened. attachLocalStream or restoreFromCall then subscribes to the call's state and peer
 * LiveData. State changes switch which controls are visible, run the elapsed-time timer and close
 * the activity when the call ends or fails. Peer lists are mirrored into the participants map and
 * laid out across a top and a bottom container.
 */
package com.cylevel.youchat.groupcall.ui;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.constraint.Guideline;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.cylevel.youchat.R;
import com.cylevel.youchat.groupcall.CallCameraEventsHandler;
import com.cylevel.youchat.groupcall.GroupCallAction;
import com.cylevel.youchat.groupcall.session.GroupCallProvider;
import com.cylevel.youchat.groupcall.domain.CallState;
import com.cylevel.youchat.groupcall.domain.GroupCall;
import com.cylevel.youchat.groupcall.domain.GroupCallPeer;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.ThreadUtils;
import com.cylevel.youchat.vcard2.VCardRepository;
import com.cylevel.youchat.vcard2.VCardRepositoryProvider;
import com.cylevel.youchat.vcard2.model.Contact;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.EglBase;

/**
 * The fragment is the lifecycle owner of every LiveData observer it registers. It is also the
 * target fragment that receives the participant picker's result in onActivityResult.
 */
public class GroupCallFragment extends Fragment {

    private static final String TAG = GroupCallFragment.class.getSimpleName();

    /**
     * Jids of the invited users, read from the "users" argument. A valid picker result replaces
     * the whole list, and updateParticipantsText walks it in order.
     */
    private List<String> userIds;
    /**
     * Looked up in VCardRepository for the header, sent to the picker as MUC_ID, and compared with
     * the picker's "groupId" result before that result is accepted.
     */
    private String groupId;
    /**
     * Passed to receiveIncomingCall in the RECEIVE and ANSWER branches only.
     */
    private String joinKey;
    /**
     * Comes from the "sessionId" argument. For INITIATE without that argument it is taken from the
     * call after startCall. onActivityResult drops picker results whose sessionId differs from it.
     */
    private String sessionId;
    /**
     * Chooses the branch taken in the call observer. setOpenAction changes it to OPEN, so a later
     * delivery of the call goes through restoreFromCall instead of starting or answering again.
     */
    private GroupCallAction callAction;
    /**
     * Last non-null value from the service's call LiveData. Every click listener except
     * switch-camera returns without effect while it is null.
     */
    private GroupCall groupCall;

    /**
     * Own camera preview; it must be initialised with eglBase's context before startLocalMedia
     * attaches a renderer to it.
     */
    private SurfaceViewRenderer localRenderer;
    private ImageView backgroundImage;
    private ImageView avatarImage;
    /**
     * Own avatar, shown over the preview by updateCameraIcon whenever the local video track is
     * disabled.
     */
    private ImageView avatarView;
    private TextView callNameText;
    private TextView participantsText;
    private TextView stateText;
    private ImageButton disconnectButton;
    private ImageButton addParticipantButton;
    private ImageButton connectButton;
    private ImageButton muteButton;
    private ImageButton toggleCameraButton;
    private ImageView switchCameraImage;
    private TextView timerText;
    /**
     * Holds the top_container and bottom_container LinearLayouts that placeParticipant fills with
     * participant views.
     */
    private LinearLayout previewContainer;

    /**
     * The media fields below are created in startLocalMedia, or taken from the call's stored
     * stream in restoreFromCall. startLocalMedia only creates capturer and tracks that are still
     * null, so a restored call keeps its own tracks.
     */
    private PeerConnectionFactory peerConnectionFactory;
    private MediaConstraints mediaConstraints;
    private VideoSource videoSource;
    private VideoTrack videoTrack;
    private AudioSource audioSource;
    private AudioTrack audioTrack;
    private VideoRenderer videoRenderer;
    private VideoCapturer videoCapturer;

    private boolean useFrontCamera = true;

    /**
     * One EGL context shared by the local renderer and every ParticipantVideoView; onDestroy
     * releases it.
     */
    private EglBase eglBase = EglBase.create();

    /**
     * Cancelled by stopTimer and onDestroy; startTimer swaps in a fresh instance before
     * scheduling.
     */
    private Timer timer = new Timer();

    /**
     * The random UUID suffix gives each fragment instance its own local media stream label, so two
     * instances never build streams under the same id.
     */
    private String localStreamId = "webcam" + "-" + UUID.randomUUID().toString();

    /**
     * Maps a peer's room id to its on-screen view. The keys decide which views
     * removeStaleParticipants drops, and the map's size sets the guideline in updateLayout.
     */
    private Map<String, ParticipantVideoView> participants = new HashMap<>(5);




    /**
     * Order matters here. The renderer and views are bound and the factory is fetched before the
     * observer is registered, because the observer's first callback starts local media and touches
     * buttons and icons.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_group_call, container, false);

        // Set up views
        initLocalRenderer(view);
        initViews(view);
        initFactory();

        // Observe group call service
        GroupCallProvider.getCallService().getCallLiveData().removeObservers(this);
        GroupCallProvider.getCallService().getCallLiveData().observe(this, new Observer<GroupCall>() {

            @Override
            public void onChanged(GroupCall groupCall) {
                // A null call is ignored and leaves groupCall and the action unchanged.
                if (groupCall == null) {
                    return;
                }

                // Stored before the branches, since startLocalMedia, attachLocalStream and
                // restoreFromCall all read the field.
                GroupCallFragment.this.groupCall = groupCall;

                // Local tracks must exist before attachLocalStream packages them into a stream,
                // and the stream is set on the call before startCall runs.
                if (callAction == GroupCallAction.INITIATE) {
                    startLocalMedia();
                    attachLocalStream();

                    // Start the call
                    GroupCallFragment.this.groupCall.startCall();

                    // Set the call id received from the session that was started
                    if (sessionId == null) {
                        // An id given in the arguments wins; only an absent one is filled from the
                        // call.
                        GroupCallFragment.this.sessionId = GroupCallFragment.this.groupCall.getCallId();
                    }
                } else if (callAction == GroupCallAction.RECEIVE) {
                    // Unlike ANSWER, this branch does not connect. The user presses the connect
                    // button, which showIncomingCall reveals on INCOMING_CALL.
                    GroupCallFragment.this.groupCall.receiveIncomingCall(joinKey);
                    GroupCallFragment.this.groupCall.setCallId(sessionId);

                    startLocalMedia();
                    attachLocalStream();
                } else if (callAction == GroupCallAction.ANSWER) {
                    // Receive incoming call
                    GroupCallFragment.this.groupCall.receiveIncomingCall(joinKey);
                    GroupCallFragment.this.groupCall.setCallId(sessionId);

                    // Start preview
                    startLocalMedia();
                    attachLocalStream();

                    // Connect to the call
                    connectButton.performClick();
                } else if (callAction == GroupCallAction.OPEN) {
                    // Restore from call
                    restoreFromCall();

                    startLocalMedia();
                }

                // Both icons read videoTrack and audioTrack, which each branch above has set by
                // this point.
                updateCameraIcon();
                updateMuteIcon();
            }

        });


        return view;
    }

    /**
     * Arguments are parsed here, before onCreateView, so callAction, joinKey and sessionId are
     * ready when the call observer first fires.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        readArguments();
    }

    @Override
    public void onDestroy() {
        // Cancelling the timer stops further tasks from posting text to timerText after the
        // fragment is gone.
        timer.cancel();
        eglBase.release();
        super.onDestroy();
    }

    /**
     * Handles the participant picker result. Request code 1969 matches the one passed to
     * setTargetFragment in AddParticipantClickListener, and any other code goes straight to super.
     * A result with no extras, or no known session or group, closes the activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == 1969) {
            if (data == null
                    || data.getExtras() == null
                    || sessionId == null
                    || groupId == null) {

                if (getActivity() != null) {
                    getActivity().finish();
                }

                return;
            }

            Bundle extras = data.getExtras();

            // A result for another group or session is dropped without touching userIds.
            if (extras.getString("groupId") == null
                    || !groupId.equals(extras.getString("groupId"))) {
                return;
            }

            if (extras.getString("sessionId") == null
                    || !sessionId.equals(extras.getString("sessionId"))) {
                return;
            }

            // The picker's list replaces userIds entirely; an empty or missing list closes the
            // activity.
            userIds = data.getExtras().getStringArrayList("users");

            if (userIds == null || userIds.isEmpty()) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Writes OPEN into the arguments bundle as well as the field. A fragment recreated from those
     * arguments then restores the existing call instead of repeating start or answer.
     */
    private void setOpenAction() {
        Bundle args = getArguments();

        if (args != null) {
            args.putString("action", GroupCallAction.OPEN.name());
        }

        callAction = GroupCallAction.OPEN;
    }

    /**
     * Mirroring makes the front-camera preview read like a mirror. setZOrderMediaOverlay places
     * this SurfaceView above other media surfaces, so the preview stays visible over participant
     * video.
     */
    private void initLocalRenderer(View view) {
        avatarView = view.findViewById(R.id.this_avatar_view);
        localRenderer = view.findViewById(R.id.this_surface_view);
        localRenderer.setMirror(true);
        localRenderer.init(eglBase.getEglBaseContext(), null);
        localRenderer.setZOrderMediaOverlay(true);
    }

    private void initFactory() {
        // All local sources and tracks come from this shared factory, so it must be set before
        // startLocalMedia runs.
        peerConnectionFactory = GroupCallProvider.getPeerConnectionFactory();
    }

    /**
     * Each missing or empty required value calls finish on the activity. Only a missing bundle or
     * an empty action also returns early; the other checks let parsing continue.
     */
    private void readArguments() {
        Bundle args = getArguments();

        if (args == null) {
            if (getActivity() != null) {
                getActivity().finish();
            }

            return;
        }

        userIds = args.getStringArrayList("users");

        if (userIds == null || userIds.isEmpty()) {
            if (getActivity() != null) {
                getActivity().finish();
            }
        }

        groupId = args.getString("groupId");

        if (groupId == null || groupId.isEmpty()) {
            if (getActivity() != null) {
                getActivity().finish();
            }
        }

        String action = args.getString("action");

        if (StringUtils.isEmpty(action)) {
            if (getActivity() != null) {
                getActivity().finish();
            }

            return;
        }

        // valueOf throws IllegalArgumentException for a name that is not a GroupCallAction
        // constant.
        callAction = GroupCallAction.valueOf(action);

        // joinKey and sessionId are optional. When a key is present but its value is empty, the
        // activity is finished.
        if (args.containsKey("joinKey")) {
            String jk = args.getString("joinKey");

            if (StringUtils.isEmpty(jk)) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }

            joinKey = jk;
        }

        if (args.containsKey("sessionId")) {
            String sessionId = args.getString("sessionId");

            if (StringUtils.isEmpty(sessionId)) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }

            this.sessionId = sessionId;
        }
    }

    /**
     * Rebuilds local media state from a call that already runs. It returns early when the call has
     * no local stream, leaving the fields unchanged.
     */
    private void restoreFromCall() {
        MediaStream localStream = groupCall.getLocalStream();

        if (localStream == null) {
            return;
        }

        // attachLocalStream builds the stream with exactly one audio and one video track, so index
        // 0 picks them up. An empty track list would make get throw.
        this.videoTrack = localStream.videoTracks.get(0);
        this.audioTrack = localStream.audioTracks.get(0);
        // The capturer is taken back as well, so camera switching and startLocalMedia's format
        // change act on the device the call is using.
        this.videoCapturer = groupCall.getVideoCapturer();

        // Observe the restored call
        observeCall(groupCall);
    }



    // Views
    //-------------------------------

    private void initViews(View view) {
        backgroundImage = view.findViewById(R.id.background_image);
        avatarImage = view.findViewById(R.id.avatar_image);
        callNameText = view.findViewById(R.id.group_call_name_text);
        participantsText = view.findViewById(R.id.group_call_participants_text);
        stateText = view.findViewById(R.id.group_call_state_text);
        previewContainer = view.findViewById(R.id.preview_container);

        disconnectButton = view.findViewById(R.id.call_disconnect_button);
        disconnectButton.setOnClickListener(new DisconnectClickListener());

        connectButton = view.findViewById(R.id.call_connect_button);
        connectButton.setOnClickListener(new ConnectClickListener());
        connectButton.setVisibility(View.GONE);

        muteButton = view.findViewById(R.id.mute_button);
        muteButton.setOnClickListener(new MuteClickListener());

        toggleCameraButton = view.findViewById(R.id.toggle_camera_button);
        toggleCameraButton.setOnClickListener(new ToggleCameraClickListener());

        switchCameraImage = view.findViewById(R.id.switch_camera_image);
        switchCameraImage.setOnClickListener(new SwitchCameraClickListener());

        timerText = view.findViewById(R.id.timer_text);

        addParticipantButton = view.findViewById(R.id.group_call_add_participant_button);
        addParticipantButton.setOnClickListener(new AddParticipantClickListener());
        addParticipantButton.setVisibility(View.GONE);

        // The host activity is assumed to be an AppCompatActivity; any other host makes this cast
        // throw ClassCastException.
        AppCompatActivity activity = (AppCompatActivity) getActivity();

        if (activity == null) {
            return;
        }

        ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar != null) {
            actionBar.hide();
        }
    }

    private void showAddParticipant() {
        addParticipantButton.setVisibility(View.VISIBLE);
    }

    /**
     * Same details as an outgoing call, plus the connect button, so the user can answer.
     */
    private void showIncomingCall() {
        backgroundImage.setVisibility(View.VISIBLE);
        avatarImage.setVisibility(View.VISIBLE);
        callNameText.setVisibility(View.VISIBLE);
        participantsText.setVisibility(View.VISIBLE);
        connectButton.setVisibility(View.VISIBLE);
        updateHeader();
        updateParticipantsText();
    }

    private void showOutgoingCall() {
        backgroundImage.setVisibility(View.VISIBLE);
        avatarImage.setVisibility(View.VISIBLE);
        callNameText.setVisibility(View.VISIBLE);
        participantsText.setVisibility(View.VISIBLE);
        connectButton.setVisibility(View.GONE);
        updateHeader();
        updateParticipantsText();
    }

    /**
     * Swaps the call-details overlay for the in-call controls, then updateLayout positions the
     * guideline for the current participant count.
     */
    private void showConnectedState() {
        // Hide connect button
        connectButton.setVisibility(View.GONE);

        // Show to enable mute
        muteButton.setVisibility(View.VISIBLE);

        // Show to enable camera
        toggleCameraButton.setVisibility(View.VISIBLE);
        switchCameraImage.setVisibility(View.VISIBLE);

        // Hide call details
        backgroundImage.setVisibility(View.GONE);
        avatarImage.setVisibility(View.GONE);
        callNameText.setVisibility(View.GONE);
        participantsText.setVisibility(View.GONE);

        updateLayout();
    }

    /**
     * Fills the header from the group's contact; with no contact the header stays as it is. A
     * remote avatar URL is preferred, using the local cached file as a placeholder when that file
     * exists. Without a URL, the local file is loaded directly into the background only.
     */
    private void updateHeader() {
        VCardRepository vCardRepository = VCardRepositoryProvider.getRepository();
        Contact contact = vCardRepository.fetch(groupId);

        if (contact == null) {
            return;
        }

        callNameText.setText(contact.getDisplayName());

        if (!StringUtils.isEmpty(contact.getAvatarUrl())) {
            if (!StringUtils.isEmpty(contact.getAvatarPath())
                    && new File(contact.getAvatarPath()).exists()) {
                // The background load is skipped when there is no context.
                if (getContext() != null) {
                    BitmapRequestBuilder<String, Bitmap> bgBuilder = Glide.with(this)
                            .load(contact.getAvatarUrl())
                            .asBitmap();
                    bgBuilder.placeholder(new BitmapDrawable(
                            getContext().getResources(),
                            contact.getAvatarPath())
                    );
                    bgBuilder.centerCrop();
                    bgBuilder.into(backgroundImage);
                }

                BitmapRequestBuilder<String, Bitmap> builder = Glide.with(this)
                        .load(contact.getAvatarUrl())
                        .asBitmap();
                builder.placeholder(new BitmapDrawable(
                        getContext().getResources(),
                        contact.getAvatarPath())
                );
                builder.centerCrop();
                builder.into(avatarImage);
            } else {
                BitmapRequestBuilder<String, Bitmap> bgBuilder = Glide.with(this)
                        .load(contact.getAvatarUrl())
                        .asBitmap();
                bgBuilder.centerCrop();
                bgBuilder.into(backgroundImage);

                BitmapRequestBuilder<String, Bitmap> builder = Glide.with(this)
                        .load(contact.getAvatarUrl())
                        .asBitmap();
                builder.centerCrop();
                builder.into(avatarImage);
            }

        } else if (!StringUtils.isEmpty(contact.getAvatarPath())) {
            File contactImageFile = new File(contact.getAvatarPath());

            if (!contactImageFile.exists()) {
                return;
            }

            BitmapRequestBuilder<File, Bitmap> builder = Glide.with(this)
                    .load(contactImageFile)
                    .asBitmap();
            // Keying the cache on the file's lastModified time means a rewritten file at the same
            // path loads fresh instead of a stale cached bitmap.
            builder.signature(new MediaStoreSignature(".jpg", contactImageFile.lastModified(), 1));
            builder.centerCrop();
            builder.into(backgroundImage);
        }
    }

    /**
     * Rebuilds the list of names from scratch. Ids with no contact are skipped, and the length
     * check puts ", " only between names. For example, ids for A, an unknown user and B give "A,
     * B".
     */
    private void updateParticipantsText() {
        participantsText.setText(null);
        VCardRepository vCardRepository = VCardRepositoryProvider.getRepository();

        // Ids that fail the XmppStringUtils.isBareJid check are rewritten with XmppStringUtils.completeJidFrom(jid, "youchat") before lookup.
        for (String jid : userIds) {
            if (!org.jxmpp.util.XmppStringUtils.isBareJid(jid)) {
                jid = org.jxmpp.util.XmppStringUtils.completeJidFrom(jid, "youchat");
            }

            Contact contact = vCardRepository.fetch(jid);

            if (contact == null) {
                continue;
            }

            if (participantsText.getText().length() != 0) {
                participantsText.append(", ");
            }

            participantsText.append(contact.getDisplayName());
        }
    }

    private void showBusyMessage() {
        // Writes to stateText only; the END branch then finishes the activity after a delay so the
        // message can be seen.
        stateText.setText(R.string.call_busy_message);
    }

    private void showFailedMessage() {
        stateText.setText(R.string.call_failed);
    }

    /**
     * Shows minutes and seconds since the call's start time, refreshed every second from a Timer
     * thread and written on the UI thread. For example, 125,000 ms gives "02:05". Minutes wrap at
     * 60, so 3,725,000 ms (1 h 2 m 5 s) also shows "02:05". A null start time shows "00:00".
     */
    private void startTimer() {
        timerText.setVisibility(View.VISIBLE);

        final Date startTime = groupCall.getStartTime();
        // The "00" pattern pads each part to two digits, so 5 seconds becomes "05".
        final DecimalFormat format = new DecimalFormat("00");

        // Cancelling the old timer first means repeated STREAMING updates never stack several
        // ticking tasks.
        timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                Date date = new Date();
                long timeElapsed = startTime != null ? (date.getTime() - startTime.getTime()) : 0L;

                final long secondsInMilli = 1000;
                final long minutesInMilli = secondsInMilli * 60;

                long elapsedSeconds = timeElapsed / secondsInMilli % 60;
                long elapsedMinutes = timeElapsed / minutesInMilli % 60;

                final String text = format.format(elapsedMinutes) + ":" + format.format(elapsedSeconds);

                // The tick runs on the Timer's background thread, and Android views may only be
                // changed on the UI thread, so the text is handed over.
                ThreadUtils.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        timerText.setText(text);
                    }
                });
            }
        }, 0L, 1000L);
    }

    /**
     * A cancelled java.util.Timer cannot schedule again, so startTimer replaces this field with a
     * new Timer before scheduling.
     */
    private void stopTimer() {
        timerText.setVisibility(View.GONE);
        timer.cancel();
        timer.purge();
    }

    private void releaseRenderer() {
        // Called only in the ending branches of onCallStateChanged, after which the activity is
        // finished.
        localRenderer.release();
    }

    /**
     * Subscribes to the call's state and peer lists with this fragment as owner. Earlier observers
     * from this owner are removed first, so attachLocalStream and restoreFromCall can both call it
     * without updates arriving twice.
     */
    private void observeCall(final GroupCall groupCall) {
        groupCall.getStateLiveData().removeObservers(this);
        groupCall.getPeersLiveData().removeObservers(this);
        groupCall.getStateLiveData()
                .observe(this, new Observer<CallState>() {

                    @Override
                    public void onChanged(CallState callState) {
                        if (callState == null) {
                            return;
                        }

                        onCallStateChanged(callState);
                    }
                });

        groupCall.getPeersLiveData()
                .observe(this, new Observer<List<GroupCallPeer>>() {

                    @Override
                    public void onChanged(List<GroupCallPeer> peers) {
                        if (peers == null) {
                            return;
                        }

                        // The copy is what stale removal, index lookup and placement use for this
                        // pass.
                        ArrayList<GroupCallPeer> mPeers = new ArrayList<>(peers);

                        // Stale views are removed first, so mPeers.indexOf and mPeers.size below
                        // describe only current peers when new views are placed.
                        removeStaleParticipants(mPeers);

                        boolean selfIsCreator = groupCall.isInitiatedBySelf();

                        for (GroupCallPeer peer : mPeers) {
                            // Add to UI
                            if (!participants.containsKey(peer.getRoomId())) {
                                if (getView() == null) {
                                    // Without a view nothing can be inflated, so this pass ends;
                                    // peers not yet shown are handled on a later emission.
                                    return;
                                }

                                ParticipantVideoView participantVideoView = new ParticipantVideoView(getLayoutInflater(), (ViewGroup) getView(), eglBase);
                                placeParticipant(participantVideoView, mPeers.indexOf(peer), mPeers.size());

                                if (peer.getRemoteStream() != null && !peer.getSession().isCameraMuted()) {
                                    participantVideoView.bindMediaState(peer);
                                } else {
                                    participantVideoView.bindAvatar(getContext(), peer);

                                    if (peer.getRemoteStream() != null) {
                                        participantVideoView.getAvatarText()
                                                .setVisibility(View.GONE);
                                    }
                                }

                                // Only the user who initiated the call may remove a user
                                if (selfIsCreator) {
                                    participantVideoView.getRemoveButton().setVisibility(View.VISIBLE);
                                    participantVideoView.getRemoveButton().setEnabled(true);
                                    participantVideoView.getRemoveButton().setOnClickListener(new RemoveParticipantClickListener(peer));
                                } else {
                                    participantVideoView.getRemoveButton().setVisibility(View.GONE);
                                    participantVideoView.getRemoveButton().setEnabled(false);
                                }

                                // Registered only after the view is fully set up, so the else
                                // branch below only ever sees configured views.
                                participants.put(peer.getRoomId(), participantVideoView);
                            } else {
                                // A known peer without a remote stream is left as it is, and the
                                // layout update below is skipped for it.
                                if (peer.getRemoteStream() == null) {
                                    continue;
                                }

                                ParticipantVideoView participantVideoView = participants.get(peer.getRoomId());

                                if (participantVideoView == null) {
                                    return;
                                }

                                // Update media state
                                participantVideoView.bindMediaState(peer);

                                // Show the avatar while the peer's video is muted
                                if (peer.getSession().isCameraMuted()) {
                                    participantVideoView.getAvatarImage().setVisibility(View.VISIBLE);
                                    participantVideoView.bindAvatar(getContext(), peer);
                                } else {
                                    participantVideoView.getAvatarImage().setVisibility(View.GONE);
                                }

                                // The click listener is replaced on each update, so it refers to
                                // the latest peer object for this room id.
                                participantVideoView.getRemoveButton().setOnClickListener(new RemoveParticipantOnClickListener(peer));
                            }

                            // Runs once per peer that was added or updated, keeping the guideline
                            // in step with participants.size() as views are added.
                            updateLayout();
                        }
                    }
                });
    }

    /**
     * Drops views whose room id is not among the given peers, then re-places the rest by their new
     * positions. Passing an empty list removes and releases every participant. The remaining views
     * are re-placed in the map's iteration order, not in peer order.
     */
    private void removeStaleParticipants(List<GroupCallPeer> peers) {
        Set<String> keys = participants.keySet();
        // The keys are copied because participants.remove inside this loop would otherwise change
        // the key set being iterated.
        List<String> staleParticipants = new ArrayList<>(keys);

        for (String key : staleParticipants) {
            boolean stale = true;

            for (GroupCallPeer peer : peers) {
                if (peer.getRoomId().equals(key)) {
                    stale = false;
                    break;
                }
            }

            if (stale) {
                ParticipantVideoView staleParticipant = participants.get(key);
                LinearLayout topContainer = previewContainer.findViewById(R.id.top_container);
                // A view may sit in either container, so removal is tried on both.
                topContainer.removeView(staleParticipant.getView());
                LinearLayout bottomContainer = previewContainer.findViewById(R.id.bottom_container);
                bottomContainer.removeView(staleParticipant.getView());
                // Video is released only after the view is detached.
                staleParticipant.releaseVideo();
                participants.remove(key);
                updateLayout();
            }
        }

        List<ParticipantVideoView> remainingParticipants = new ArrayList<>(participants.values());

        for (int i = 0; i < remainingParticipants.size(); i++) {
            ParticipantVideoView remaining = remainingParticipants.get(i);
            placeParticipant(remaining, i, remainingParticipants.size());
        }
    }

    /**
     * Puts a view into the top or bottom row by its index and the peer count. With 1 peer it goes
     * on top; with 2, index 0 goes top and 1 bottom. With 3, index 2 joins index 0 on top; with 4,
     * index 3 joins index 1 at the bottom. Index 0 and 1 clear their row while later indices
     * append, so calls must come in index order. Counts above 4 place nothing.
     */
    private void placeParticipant(ParticipantVideoView participant, int index, int count) {
        // A view can have only one parent, so it is detached before being added anywhere.
        if (participant.getView().getParent() != null) {
            LinearLayout parent = ((LinearLayout) participant.getView().getParent());
            parent.removeView(participant.getView());
        }

        // A single participant replaces whatever the top row held.
        if (index == 0 && count == 1) {
            LinearLayout topContainer = previewContainer.findViewById(R.id.top_container);
            topContainer.removeAllViews();
            topContainer.addView(participant.getView());
            return;
        }

        // Both rows get weight 1, so they split the space evenly.
        if (count == 2) {
            if (index == 0) {
                LinearLayout topContainer = previewContainer.findViewById(R.id.top_container);
                LinearLayout.LayoutParams topLayoutParams = (LinearLayout.LayoutParams) topContainer.getLayoutParams();
                topLayoutParams.weight = 1;
                topContainer.setLayoutParams(topLayoutParams);
                topContainer.removeAllViews();
                topContainer.addView(participant.getView());

                LinearLayout bottomContainer = previewContainer.findViewById(R.id.bottom_container);
                LinearLayout.LayoutParams bottomLayoutParams = (LinearLayout.LayoutParams) bottomContainer.getLayoutParams();
                bottomLayoutParams.weight = 1;
                bottomContainer.setLayoutParams(bottomLayoutParams);
            }

            // Index 0 has already been handled above, so only index 1 continues to the bottom row.
            if (index != 1) {
                return;
            }

            LinearLayout topContainer = previewContainer.findViewById(R.id.top_container);
            LinearLayout.LayoutParams topLayoutParams = (LinearLayout.LayoutParams) topContainer.getLayoutParams();
            topLayoutParams.weight = 1;
            topContainer.setLayoutParams(topLayoutParams);

            LinearLayout bottomContainer = previewContainer.findViewById(R.id.bottom_container);
            LinearLayout.LayoutParams bottomLayoutParams = (LinearLayout.LayoutParams) bottomContainer.getLayoutParams();
            bottomLayoutParams.weight = 1;
            bottomContainer.setLayoutParams(bottomLayoutParams);
            bottomContainer.removeAllViews();
            bottomContainer.addView(participant.getView());

        } else if (count == 3) {
            if (index == 0) {
                LinearLayout topContainer = previewContainer.findViewById(R.id.top_container);
                LinearLayout.LayoutParams topLayoutParams = (LinearLayout.LayoutParams) topContainer.getLayoutParams();
                topLayoutParams.weight = 1;
                topContainer.setLayoutParams(topLayoutParams);
                topContainer.removeAllViews();
                topContainer.addView(participant.getView());
                LinearLayout.LayoutParams viewLayoutParams = (LinearLayout.LayoutParams) participant.getView().getLayoutParams();
                viewLayoutParams.weight = 1;
                participant.getView().setLayoutParams(viewLayoutParams);
            } else if (index == 1) {
                LinearLayout bottomContainer = previewContainer.findViewById(R.id.bottom_container);
                LinearLayout.LayoutParams bottomLayoutParams = (LinearLayout.LayoutParams) bottomContainer.getLayoutParams();
                bottomLayoutParams.weight = 1;
                bottomContainer.setLayoutParams(bottomLayoutParams);
                bottomContainer.removeAllViews();
                bottomContainer.addView(participant.getView());
            } else if (index == 2) {
                // The first top view and this one both get weight 1, so with three peers the top
                // row is split in half and the bottom row holds one view.
                LinearLayout topContainer = previewContainer.findViewById(R.id.top_container);
                View view = topContainer.getChildAt(0);

                if (view != null) {
                    LinearLayout.LayoutParams topLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                    topLayoutParams.weight = 1;
                    view.setLayoutParams(topLayoutParams);
                }

                topContainer.addView(participant.getView());
                LinearLayout.LayoutParams viewLayoutParams = (LinearLayout.LayoutParams) participant.getView().getLayoutParams();
                viewLayoutParams.weight = 1;
                participant.getView().setLayoutParams(viewLayoutParams);
            }
        } else if (count == 4) {
            if (index == 0) {
                LinearLayout topContainer = previewContainer.findViewById(R.id.top_container);
                LinearLayout.LayoutParams topLayoutParams = (LinearLayout.LayoutParams) topContainer.getLayoutParams();
                topLayoutParams.weight = 1;
                topContainer.setLayoutParams(topLayoutParams);
                topContainer.removeAllViews();
                topContainer.addView(participant.getView());
                LinearLayout.LayoutParams viewLayoutParams = (LinearLayout.LayoutParams) participant.getView().getLayoutParams();
                viewLayoutParams.weight = 1;
                participant.getView().setLayoutParams(viewLayoutParams);
            } else if (index == 1) {
                LinearLayout bottomContainer = previewContainer.findViewById(R.id.bottom_container);
                LinearLayout.LayoutParams bottomLayoutParams = (LinearLayout.LayoutParams) bottomContainer.getLayoutParams();
                bottomLayoutParams.weight = 1;
                bottomContainer.setLayoutParams(bottomLayoutParams);
                bottomContainer.removeAllViews();
                bottomContainer.addView(participant.getView());
            } else if (index == 2) {
                LinearLayout topContainer = previewContainer.findViewById(R.id.top_container);
                View view = topContainer.getChildAt(0);

                if (view != null) {
                    LinearLayout.LayoutParams topLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                    topLayoutParams.weight = 1;
                    view.setLayoutParams(topLayoutParams);
                }

                topContainer.addView(participant.getView());
                LinearLayout.LayoutParams viewLayoutParams = (LinearLayout.LayoutParams) participant.getView().getLayoutParams();
                viewLayoutParams.weight = 1;
                participant.getView().setLayoutParams(viewLayoutParams);
            } else if (index == 3) {
                // Index 3 mirrors index 2 in the bottom row, giving a two-by-two grid for four
                // peers.
                LinearLayout bottomContainer = previewContainer.findViewById(R.id.bottom_container);
                View view = bottomContainer.getChildAt(0);

                if (view != null) {
                    LinearLayout.LayoutParams bottomLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                    bottomLayoutParams.weight = 1;
                    view.setLayoutParams(bottomLayoutParams);
                }

                bottomContainer.addView(participant.getView());
                LinearLayout.LayoutParams viewLayoutParams = (LinearLayout.LayoutParams) participant.getView().getLayoutParams();
                viewLayoutParams.weight = 1;
                participant.getView().setLayoutParams(viewLayoutParams);
            }
        }
    }

    /**
     * Moves the guideline by participant count: 0 for none, 0.5 for one, 0.7 for two or more. It
     * then refreshes the camera icon and own-avatar overlay.
     */
    private void updateLayout() {
        View view = getView();

        if (view == null) {
            return;
        }

        Guideline guideline = view.findViewById(R.id.guideline);
        float guidePercentage = 0;
        int n = participants.size();

        if (n == 0) {
            guidePercentage = 0;
        }

        if (n == 1) {
            guidePercentage = .5f;
        }

        if (n > 1) {
            guidePercentage = .7f;
        }

        guideline.setGuidelinePercent(guidePercentage);

        updateCameraIcon();
    }



    // Classes
    //-------------------------------

    private final class DisconnectClickListener implements View.OnClickListener {

        /**
         * The same declineIncomingCall is sent whatever state the call is in when this button is
         * pressed.
         */
        @Override
        public void onClick(View view) {
            if (groupCall == null) {
                return;
            }

            groupCall.declineIncomingCall();
        }
    }

    private final class ConnectClickListener implements View.OnClickListener {

        /**
         * The button is disabled at once so repeated taps do not connect twice, and a delayed UI
         * runnable enables it again. The action then switches to OPEN, so later call deliveries
         * restore rather than reconnect.
         */
        @Override
        public void onClick(final View view) {
            if (groupCall == null) {
                return;
            }

            view.setEnabled(false);

            ThreadUtils.runOnUiThreadDelayed(new Runnable() {

                @Override
                public void run() {
                    view.setEnabled(true);
                }

            }, 5);

            groupCall.connect();
            setOpenAction();
        }
    }

    private final class MuteClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (groupCall == null) {
                return;
            }

            // The track is toggled first, and the call is then told it is muted when the new state
            // is disabled. For example, an enabled track becomes disabled and setAudioMuted(true)
            // is sent.
            audioTrack.setEnabled(!audioTrack.enabled());
            groupCall.setAudioMuted(!audioTrack.enabled());
            updateMuteIcon();
        }
    }

    private final class ToggleCameraClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (groupCall == null) {
                return;
            }

            // Toggled the same way as audio. Since startLocalMedia creates the video track
            // disabled, the first press turns the camera on and reports setVideoMuted(false).
            videoTrack.setEnabled(!videoTrack.enabled());
            groupCall.setVideoMuted(!videoTrack.enabled());
            updateCameraIcon();
        }
    }

    private final class SwitchCameraClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            useFrontCamera = !useFrontCamera;
            ((CameraVideoCapturer) videoCapturer).switchCamera(null);
        }
    }

    /**
     * Opens the user picker in the shared container on the back stack. Its target is the fragment
     * tagged "GroupCallFragment", with request code 1969, so the chosen users come back through
     * onActivityResult.
     */
    private final class AddParticipantClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (groupCall == null || getActivity() == null) {
                return;
            }

            FragmentManager fragmentManager = getActivity()
                    .getSupportFragmentManager();

            if (fragmentManager == null) {
                return;
            }


            // The Intent only gathers the extras bundle that GroupCallDialogFactory receives.
            Intent data = new Intent();
            data.putExtra("MUC_ID", groupId);
            data.putExtra("sessionId", groupCall.getCallId());
            data.putStringArrayListExtra("users", groupCall.getParticipantJids());
            data.putExtra("action", GroupCallAction.INVITE.name());

            GroupCallPickerFragment groupCallPickerFragment = (GroupCallPickerFragment) fragmentManager.findFragmentByTag("GroupCallUserPickerFragment");

            // A picker left under the same tag but not visible is removed first, so only one
            // fragment holds the "GroupCallUserPickerFragment" tag after the replace below.
            if (groupCallPickerFragment != null && !groupCallPickerFragment.isVisible()) {
               FragmentTransaction transaction = fragmentManager.beginTransaction();
               transaction.remove(groupCallPickerFragment);
               transaction.commit();
            }

            Fragment pickerFragment = GroupCallDialogFactory.create(data.getExtras());

            if (pickerFragment == null) {
                return;
            }

            pickerFragment.setTargetFragment(fragmentManager.findFragmentByTag("GroupCallFragment"), 1969);

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.container_frameLayout, pickerFragment, "GroupCallUserPickerFragment");
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }



    // Media
    //-------------------------------

    private void startLocalMedia() {
        // Creates the capturer and tracks only where they are missing, then binds a new renderer
        // to the preview and requests 800x600 at 24 fps. The video track starts disabled, so the
        // camera stays off until the toggle button is pressed.
        if (videoCapturer == null) {
            videoCapturer = createCapturer(new CallCameraEventsHandler());
        }

        mediaConstraints = new MediaConstraints();
        MediaConstraints audioConstraints = new MediaConstraints();

        if (videoTrack == null) {
            videoSource = peerConnectionFactory.createVideoSource(videoCapturer);
            videoTrack = peerConnectionFactory.createVideoTrack("100", videoSource);
            videoTrack.setEnabled(false);
        }

        if (audioTrack == null) {
            // The audio source gets the freshly built, empty constraints object.
            audioSource = peerConnectionFactory.createAudioSource(mediaConstraints);
            audioTrack = peerConnectionFactory.createAudioTrack("ARDAMSa0", audioSource);
        }

        localRenderer.setVisibility(View.VISIBLE);
        videoRenderer = new VideoRenderer(localRenderer);
        videoTrack.addRenderer(videoRenderer);
        videoCapturer.changeCaptureFormat(800, 600, 24);
    }

    /**
     * Wraps the current audio and video tracks in one stream under this fragment's localStreamId.
     */
    private MediaStream createLocalStream() {
        MediaStream localStream = peerConnectionFactory.createLocalMediaStream(localStreamId);
        localStream.addTrack(audioTrack);
        localStream.addTrack(videoTrack);
        return localStream;
    }

    /**
     * The stream and capturer are stored on the call so that a later OPEN action can get them back
     * through restoreFromCall. The call's observers are then registered.
     */
    private void attachLocalStream() {
        MediaStream localStream = createLocalStream();
        groupCall.setLocalStream(localStream);
        groupCall.setVideoCapturer(videoCapturer);
        observeCall(groupCall);
    }

    /**
     * Each iteration builds a label and calls createCamera1Capturer. The first non-null capturer
     * is logged under that label and returned; if every attempt gives null, a RuntimeException
     * ends the call setup.
     */
    private VideoCapturer createCapturer(CameraVideoCapturer.CameraEventsHandler cameraEventsHandler) {
        String[] cameraFacing = {"front", "back"};
        int[] cameraIndex = {0, 1};
        int[] cameraOrientation = {0, 90, 180, 270};

        for (String facing : cameraFacing) {
            for (int index : cameraIndex) {
                for (int orientation : cameraOrientation) {
                    String name = "Camera " + index + ", Facing " + facing
                            + ", Orientation " + orientation;
                    VideoCapturer capturer = createCamera1Capturer();
                    if (capturer != null) {
                        Log.d(TAG, name);
                        return capturer;
                    }
                }
            }
        }

        throw new RuntimeException("Failed to open capture");
    }

    private VideoCapturer createCamera1Capturer() {
        Logging.d(TAG, "Creating capturer using camera1 API.");
        // The false argument makes the enumerator deliver frames in byte buffers rather than as
        // OpenGL textures.
        CameraEnumerator enumerator = new Camera1Enumerator(false);

        return findCapturer(enumerator);
    }

    /**
     * Returns the first capturer a front-facing device yields, else the first from any other
     * device. It returns null when there are no devices or every createCapturer returns null.
     */
    private VideoCapturer findCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find front facing camera
        Logging.d(TAG, "Looking for front facing cameras.");
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                Logging.d(TAG, "Creating front facing camera capturer.");
                // No camera events handler is passed for the created capturer.
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Front facing camera not found, try something else
        Logging.d(TAG, "Looking for other cameras.");
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                Logging.d(TAG, "Creating other camera capturer.");
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }

    /**
     * With video off, the user's own avatar covers the preview. Glide is used only when getActivity() is
     * non-null, but the avatar view is shown either way. A missing own contact sets the off icon
     * and returns.
     */
    private void updateCameraIcon() {
        // Looks up the user's own contact by the key stored in AppPreferences. SOURCE disk caching
        // keeps the originally downloaded avatar data. Both videoTrack and toggleCameraButton must
        // already be set when this runs.
        if (!videoTrack.enabled()) {
            RequestManager glide;

            if (getActivity() != null) {
                glide = Glide.with(this);
            } else {
                glide = null;
            }

            String userKey = AppPreferences.getInstance()
                    .getUserKey();

            VCardRepository repository = VCardRepositoryProvider.getRepository();
            Contact contact = repository.fetch(userKey);

            if (contact == null) {
                toggleCameraButton.setImageResource(R.drawable.ic_camera_off_copy);
                return;
            }

            if (glide != null) {
                BitmapRequestBuilder<?, Bitmap> requestBuilder = glide.load(contact.getAvatarUrl()).asBitmap();
                requestBuilder.centerCrop();
                requestBuilder.diskCacheStrategy(DiskCacheStrategy.SOURCE);
                requestBuilder.into(avatarView);
            }

            avatarView.setVisibility(View.VISIBLE);
        } else {
            avatarView.setVisibility(View.GONE);
        }

        // The icon follows the track's enabled flag, so it always matches the track and not a
        // separate mute field.
        int cameraResource = videoTrack.enabled() ? R.drawable.ic_camera_on : R.drawable.ic_camera_off_copy;
        toggleCameraButton.setImageResource(cameraResource);
    }

    private void updateMuteIcon() {
        // Requires audioTrack to be set, which every action branch ensures before calling this.
        int muteResource = audioTrack.enabled() ? R.drawable.ic_microfon_copy_2 : R.drawable.ic_microfon_off;
        muteButton.setImageResource(muteResource);
    }

    /**
     * Maps call states to screen changes. Outgoing states also set the OPEN action. Failures and
     * endings tear down participants, the timer and the renderer, then close the activity:
     * failures after 2000 ms, a busy ending after 2000 ms, and other endings at once. States not
     * listed change nothing.
     */
    public void onCallStateChanged(CallState callState) {
        switch (callState) {
            case WAITING_FOR_RESPONSE:
                showAddParticipant();
                // falls through
            case INITIATING_CALL:
                setOpenAction();
                showOutgoingCall();
                break;
            case INCOMING_CALL:
                showIncomingCall();
                break;
            case CONNECTING:
                showConnectedState();
                break;
            case STREAMING:
                showConnectedState();
                showAddParticipant();
                startTimer();
                break;
            case CALL_FAILED:
            case FAILED_TO_INIT:
            case UNEXPECTED_END:
                stopTimer();
                // An empty peer list marks every participant stale, so all remote views are
                // removed and their video released.
                removeStaleParticipants(new ArrayList<GroupCallPeer>());
                releaseRenderer();
                showFailedMessage();

                ThreadUtils.runOnUiThreadDelayed(new Runnable() {

                    @Override
                    public void run() {
                        Activity activity = getActivity();

                        if (activity != null) {
                            activity.finish();
                        }
                    }
                }, 2000);
                break;
            case END:
            case FINISHED:
                stopTimer();
                removeStaleParticipants(new ArrayList<GroupCallPeer>());
                releaseRenderer();
                // getEndedBusy returns a Boolean that may be null, and null is treated the same as
                // false.
                Boolean callEndedDueToBusy = groupCall.getEndedBusy();

                if (callEndedDueToBusy != null && callEndedDueToBusy) {
                    showBusyMessage();

                    ThreadUtils.runOnUiThreadDelayed(new Runnable() {

                        @Override
                        public void run() {
                            Activity activity = getActivity();

                            if (activity != null) {
                                activity.finish();
                            }
                        }
                    }, 2000);
                } else {
                    Activity activity = getActivity();

                    if (activity != null) {
                        activity.finish();
                    }
                }

                break;
            default:
                break;
        }
    }

    /**
     * Asks for confirmation before kicking the participant with the given jid; "No" only closes
     * the dialog. Nothing happens when the fragment has no context.
     */
    void confirmRemoveUser(final String participantJid) {
        if (getContext() == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.group_call_dialog_message_remove_user);
        builder.setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                groupCall.kickParticipant(participantJid);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.action_no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Attached to views of peers already shown, on every peer update. Pressing it leaves the
     * remove button as it is and goes straight to confirmation.
     */
    private final class RemoveParticipantOnClickListener implements View.OnClickListener {
        private GroupCallPeer peer;

        private RemoveParticipantOnClickListener(GroupCallPeer peer) {
            this.peer = peer;
        }

        @Override
        public void onClick(View view) {
            confirmRemoveUser(peer.getRoomId());
        }
    }

    /**
     * Attached when a peer's view is first created and the user started the call. The remove
     * button is hidden and disabled before the dialog opens, and it stays that way even if the
     * user answers "No".
     */
    private final class RemoveParticipantClickListener implements View.OnClickListener {
        private GroupCallPeer peer;

        private RemoveParticipantClickListener(GroupCallPeer peer) {
            this.peer = peer;
        }

        @Override
        public void onClick(View view) {
            participants.get(peer.getRoomId()).getRemoveButton().setEnabled(false);
            participants.get(peer.getRoomId()).getRemoveButton().setVisibility(View.GONE);
            confirmRemoveUser(peer.getRoomId());
        }
    }

}

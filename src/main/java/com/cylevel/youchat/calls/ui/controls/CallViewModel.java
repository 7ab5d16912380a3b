/*
 * Holds the bindable state of the call screen and the static binding helpers its layout uses. The
 * call stage is an int from 0 to 4 that raiseState only moves forward, except in setConnected,
 * which writes 2 directly. Each setter notifies numbered data-binding properties, so derived
 * getters such as getStatusResId, canAnswer and isConnected are read again. On creation it
 * subscribes to the XMPP connection for the stored account and publishes its authentication
 * through a LiveData that the presenter waits on. The static methods set audio-source rows and
 * icons, button visibility and placement, the state text animation and the contact avatar.
 */
package com.cylevel.youchat.calls.ui.controls;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.databinding.BaseObservable;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.widget.NestedScrollView;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.call.AppFlags;
import com.cylevel.youchat.call.CallSignaling;
import com.cylevel.youchat.message.Attachment;
import com.cylevel.youchat.realm.util.RealmUtil;
import com.cylevel.youchat.roster.RosterContact;
import com.cylevel.youchat.roster.manager.RosterHolder;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.DeviceUtils;
import com.cylevel.youchat.util.ImageUtils;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.vcard2.VCardRepositoryProvider;
import com.cylevel.youchat.vcard2.model.Contact;
import com.cylevel.youchat.xmpp.XmppConnectionHolder;
import com.cylevel.youchat.xmpp.XmppConnectionManager;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import org.jivesoftware.smack.AbstractConnectionClosedListener;
import org.jivesoftware.smack.XMPPConnection;

public class CallViewModel extends BaseObservable {

    /**
     * Stage set by setIdle (0), setIncoming (1), setConnected (2), setAnswered (3) and
     * setConnectionStatus (4); the getters compare against these numbers.
     */
    public int state;

    /**
     * Defaults; the constructor overwrites muted, videoEnabled, speakerOn and video, so only
     * active keeps its initial true.
     */
    private boolean muted = true;
    private boolean speakerOn = true;
    private boolean videoEnabled = true;
    private boolean video = true;
    private boolean active = true;
    private int sourceIndex;
    private String statusText = "00:00";
    private int connectionStatus;
    /**
     * Has no value until observeConnection posts one, and stays empty when no credentials are
     * stored.
     */
    private MutableLiveData<Boolean> authenticated = new MutableLiveData<>();
    /**
     * Indexed as updateSourceLayouts and setSourceIcon read it: 0 speaker, 1 earpiece, 2 wired
     * headset, 3 USB audio, 4 Bluetooth.
     */
    public boolean[] sourceAvailability = new boolean[5];
    private CallSignaling.PeerInfo callInfo;

    public CallViewModel(boolean muted, CallSignaling.PeerInfo callInfo, boolean videoEnabled) {
        this.muted = muted;
        this.videoEnabled = videoEnabled;
        this.callInfo = callInfo;
        // Both speakerOn and video start from the peer info's muted flag.
        speakerOn = callInfo.muted;
        video = callInfo.muted;
        // state is still 0 here, so this returns at once without notifying.
        raiseState(0);
        subscribeConnection();
    }

    /**
     * Returns the manager for the stored user name and access token, or null when either is empty
     * or only whitespace.
     */
    private XmppConnectionManager getCredentials() {
        AppPreferences app = AppPreferences.getInstance();
        String name = app.getUserName();
        String password = app.getAccessToken();
        if (!hasCredentials(name, password))
            return null;
        return XmppConnectionHolder.getManager(name, password);
    }

    /**
     * Shows each source row only when that source is available and is not the current one, which
     * is passed as state. Example: availability true, true, false, false, true with state 0 hides
     * speaker, headset and USB and shows earpiece and Bluetooth. The array needs at least five
     * entries.
     */
    public static synchronized void updateSourceLayouts(
            NestedScrollView scrollView,
            boolean[] sourceAvailability,
            int state) {
        View btLayout = scrollView.findViewById(R.id.sourceBluetoothLayout);
        btLayout.setVisibility(sourceAvailability[4] && state != 4 ? View.VISIBLE : View.GONE);
        View phonePeace = scrollView.findViewById(R.id.sourceEarPeaceLayout);
        phonePeace.setVisibility(sourceAvailability[1] && state != 1 ? View.VISIBLE : View.GONE);
        View headset = scrollView.findViewById(R.id.sourceHeadsetLayout);
        headset.setVisibility(sourceAvailability[2] && state != 2 ? View.VISIBLE : View.GONE);
        View usbAudio = scrollView.findViewById(R.id.sourceHeadsetUsbLayout);
        usbAudio.setVisibility(sourceAvailability[3] && state != 3 ? View.VISIBLE : View.GONE);
        View speaker = scrollView.findViewById(R.id.sourceSpeakerLayout);
        speaker.setVisibility(sourceAvailability[0] && state != 0 ? View.VISIBLE : View.GONE);

        for (int i = 0; i < sourceAvailability.length; i++) {
            boolean sourceAvailable = sourceAvailability[i];
        }
    }

    /**
     * Hiding uses GONE; showing only sets a 40dp left margin and leaves visibility as it is. The
     * view's params must be RelativeLayout params.
     */
    public static void updateLayoutMargin(View view, boolean show) {
        View hold = view;
        if (!show)
            hold.setVisibility(View.GONE);
        else {
            RelativeLayout.LayoutParams headsetParams = (RelativeLayout.LayoutParams) hold.getLayoutParams();
            headsetParams.leftMargin = (int) DeviceUtils.dpToPx(40);
            hold.setLayoutParams(headsetParams);
        }
    }

    public static void setSourceIcon(ImageButton view, int sourceIndex) {
        // Stays 0 for an index outside 0 to 4, which leaves the current icon in place.
        int res = 0;
        switch (sourceIndex) {
            case 0:
                res = R.drawable.ic_source_speaker;
                break;
            case 1:
                res = R.drawable.ic_source_ear_peace;
                break;
            case 2:
                res = R.drawable.ic_source_weard_headset;
                break;
            case 3:
                res = R.drawable.ic_source_usb_audio;
                break;
            case 4:
                res = R.drawable.ic_source_bluetooth;
                break;
            default:
                break;
        }

        if (res == 0) return;
        view.setImageResource(res);
    }
    /**
     * INVISIBLE keeps the button's space in the layout.
     */
    public static void setButtonVisible(ImageButton view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public static void setButtonVisibleForState(ImageButton view, boolean visible, int state) {
        // Only state 3, or a state above 4, lets the visible argument hide the button; states
        // below 3 and state 4 always show it.
        if (state < 3 || state == 4) {
            visible = true;
        }

        view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * With no attachment for the bare JID it shows the placeholder and stops. Otherwise it first
     * shows the stored avatar bytes, or the placeholder if they do not decode, then asks the image
     * loader for the local file, or else the avatar URL, and replaces the picture only on a
     * successful load.
     */
    public static void loadAvatar(final ImageView imageView, String uid) {
        if (imageView == null)
            return;

        final Attachment attachment = RealmUtil.getAttachment(org.jxmpp.util.XmppStringUtils.parseBareJid(uid));

        try {
            if (attachment == null) {
                imageView.setImageBitmap(BitmapFactory.decodeResource(imageView.getResources(), R.drawable.ic_contact_placeholder_avatar));
            } else {
                String localUri = null;
                if (!TextUtils.isEmpty(attachment.getLocalPath())) {
                    localUri = "file://" + attachment.getLocalPath();
                } else if (!TextUtils.isEmpty(attachment.getAvatarUrl())) {
                    localUri = attachment.getAvatarUrl();
                }
                byte[] imageBytes = attachment.getAvatar();
                Bitmap bmp = null;

                if (imageBytes != null)
                    bmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                if (bmp == null) {
                    bmp = BitmapFactory.decodeResource(imageView.getResources(), R.drawable.ic_contact_placeholder_avatar);
                }
                imageView.setImageBitmap(bmp);

                ImageUtils.getImageLoader().loadImage(localUri, new ImageSize(imageView.getWidth(), imageView.getHeight()), ImageUtils.getDisplayOptions(), new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        if (bitmap != null)
                            imageView.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }
                });
            }
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        }
    }

    public static void setHighlighted(RelativeLayout view, boolean hightlight) {
        // 0 is a fully transparent color, which clears the highlight.
        int backColor = hightlight ? view.getContext().getResources().getColor(R.color.colorPrimaryDark) : 0;
        view.setBackgroundColor(backColor);
    }

    /**
     * Blinks while the state is below 2. The animation starts only when none is attached, so
     * repeated binds do not restart it, and it is cleared from state 2 on.
     */
    public static void setStateText(TextView text, int resId, int state) {
        text.setText(resId);

        if (state < 2) {
            if (text.getAnimation() == null) {
                Animation blink = AnimationUtils.loadAnimation(text.getContext(), R.anim.call_state_text_animation);
                text.setAnimation(blink);
                blink.start();
            }
        } else {
            text.clearAnimation();
        }
    }

    /**
     * Uses postValue because listener callbacks may arrive off the main thread; LiveData delivers
     * on the main thread and may keep only the latest of quick posts. The final post records the
     * status the connection has right now.
     */
    private void observeConnection(XMPPConnection connection) {
        connection.addConnectionListener(new AbstractConnectionClosedListener() {
            @Override
            public void authenticated(XMPPConnection connection, boolean resumed) {
                authenticated.postValue(true);
            }

            @Override
            public void connectionTerminated() {
                authenticated.postValue(false);
            }
        });
        authenticated.postValue(connection.isAuthenticated());
    }

    private boolean hasCredentials(String userName, String password) {
        if (com.google.android.gms.common.util.Strings.isEmptyOrWhitespace(userName))
            return false;

        return !com.google.android.gms.common.util.Strings.isEmptyOrWhitespace(password);
    }

    /**
     * Centered: removes right alignment (addRule with 0), centers the view and sets a 110dp bottom
     * margin. Otherwise it is right-aligned with 30dp bottom and 40dp right margins.
     */
    public static void updateLayoutPosition(View view, boolean center) {
        RelativeLayout.LayoutParams params;
        if (center) {
            params = (RelativeLayout.LayoutParams) view.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            params.bottomMargin = (int) DeviceUtils.dpToPx(110);
            params.rightMargin = 0;
        } else {
            params = (RelativeLayout.LayoutParams) view.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.bottomMargin = (int) DeviceUtils.dpToPx(30);
            params.rightMargin = (int) DeviceUtils.dpToPx(40);
        }
        view.setLayoutParams(params);
    }

    public static void setCallButtonVisible(ImageButton view, boolean visible) {
        // AppFlags.showCallButton can keep the button hidden whatever visible says; isShown also
        // reflects ancestor visibility, and the write is skipped when it already matches.
        boolean show = AppFlags.showCallButton && visible;
        if (view.isShown() != show) {
            view.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public static void setEndButtonVisible(ImageButton view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        // When the call button flag is off, the end button gets a 30dp bottom margin.
        if (!AppFlags.showCallButton) {
            RelativeLayout.LayoutParams endButtonParams = (RelativeLayout.LayoutParams) view.getLayoutParams();

            if (endButtonParams.bottomMargin == 30) return;

            endButtonParams.bottomMargin = (int) DeviceUtils.dpToPx(30);
            view.setLayoutParams(endButtonParams);
        }
    }

    /**
     * Without stored credentials no listener is added and authenticated never gets a value, so the
     * presenter's observer from onCallStarted keeps waiting.
     */
    private void subscribeConnection() {
        XmppConnectionManager manager = getCredentials();
        if (manager == null)
            return;

        XMPPConnection connection = manager.getConnection();
        observeConnection(connection);
    }

    /**
     * The status must be a string resource id, because getStatusResId returns it as one in state
     * 4. Property 8 is notified also when the state is 4 already, so a later status shows too.
     */
    public void setConnectionStatus(int status) {
        this.connectionStatus = status;
        notifyPropertyChanged(8);
        raiseState(4);
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
        notifyPropertyChanged(26);
    }

    public void setSpeakerOn(boolean speakerOn) {
        this.speakerOn = speakerOn;
        // The extra ids refresh bindings derived from speakerOn.
        notifyPropertyChanged(29);
        notifyPropertyChanged(2);
        notifyPropertyChanged(5);
    }

    public synchronized void setSources(boolean[] sourceAvailability, int sourceIndex) {
        // Keeps the caller's array itself rather than a copy, so later writes to it show through.
        this.sourceAvailability = sourceAvailability;
        this.sourceIndex = sourceIndex;
        notifyPropertyChanged(11);
        notifyPropertyChanged(34);
    }

    public boolean[] getSources() {
        return sourceAvailability;
    }

    public int getStateTextResId() {
        // Example: state 1, not incoming and video true gives the incoming video call text; state
        // 2 always gives connecting; states 3 and 4 give the call type.
        if (state <= 1 && !isIncoming())
            return video ? R.string.call_incoming_video_call : R.string.call_incoming_call;
        if (state == 2)
            return R.string.call_state_connecting;
        return video ? R.string.call_type_video : R.string.call_type_audio;
    }

    public synchronized void setActive(boolean active) {
        this.active = active;
        notifyPropertyChanged(16);
        notifyPropertyChanged(5);
    }

    public String getPhoneAddress() {
        // Falls back step by step: the unknown label for an empty bare JID, the stored display
        // name when there is no vCard or roster entry, then the roster name if not blank,
        // otherwise the vCard full name.
        String address = org.jxmpp.util.XmppStringUtils.parseBareJid(callInfo.displayName);
        if (StringUtils.isEmpty(address)) {
            return App.getAppContext().getString(R.string.who_unknown);
        }
        Contact vCard = VCardRepositoryProvider.getRepository().getVCard(address);

        if (vCard == null)
            return RealmUtil.getDisplayName(address);

        RosterContact contact = RosterHolder.getRoster().getContact(address);

        if (contact == null)
            return RealmUtil.getDisplayName(address);

        String name = vCard.getFullName();
        name = !com.google.android.gms.common.util.Strings.isEmptyOrWhitespace(contact.getName()) ? contact.getName() : name;
        return name.trim();
    }

    public void setVideoEnabled(boolean videoState) {
        this.videoEnabled = videoState;
        notifyPropertyChanged(7);
    }

    public LiveData<Boolean> getAuthenticated() {
        return authenticated;
    }

    public void setVideo(boolean video) {
        this.video = video;
        notifyPropertyChanged(2);
        notifyPropertyChanged(30);
    }

    public int getSourceIndex() {
        return sourceIndex;
    }

    public String getStatusText() {
        return statusText;
    }

    public String getAddress() {
        return callInfo.displayName;
    }

    public int getState() {
        return state;
    }

    public int getStatusResId() {
        // In state 4 the stored status is returned as a resource id. Example: incoming gives
        // connecting in state 0 and calling in any other state; not incoming gives connecting in
        // state 0 and empty otherwise.
        if (state == 4) {
            return connectionStatus;
        }

        if (isIncoming()) {
            return state != 0
                    ? R.string.call_state_calling
                    : R.string.call_state_connecting;
        }

        return state != 0
                ? R.string.call_state_empty
                : R.string.call_state_connecting;
    }

    public boolean isInProgress() {
        return getState() >= 2;
    }

    public boolean isRinging() {
        return state == 3;
    }

    public boolean canEndCall() {
        // State 2 allows it only when speakerOn and video are both false; state 3 never does;
        // every other state allows it.
        switch (state) {
            case 0:
            case 1:
                return true;
            case 2:
                return !speakerOn && !video;
            case 3:
                return false;
            default:
                return true;
        }
    }

    public boolean canAnswer() {
        // Same as canEndCall, except that state 3 also follows the speakerOn and video rule.
        switch (state) {
            case 0:
            case 1:
                return true;
            case 2:
                return !speakerOn && !video;
            case 3:
                return !speakerOn && !video;
            default:
                return true;
        }
    }

    public boolean getSpeakerOn() {
        return speakerOn;
    }

    public boolean isConnected() {
        // Needs state 3 and active; the hide timer relies on this, so a hide is scheduled only
        // while the controls are showing.
        return state == 3 && active;
    }

    public boolean isIncoming() {
        // Answers from the peer info's isVideo flag.
        return callInfo.isVideo;
    }

    public boolean getVideoEnabled() {
        return videoEnabled;
    }

    public boolean getMuted() {
        return muted;
    }

    public boolean shouldShowVideo() {
        // Requires the app-wide video flag, the connected check and speakerOn.
        return AppFlags.videoCallsEnabled && isConnected() && speakerOn;
    }

    public void setConnected() {
        // Writes 2 directly, bypassing raiseState, so it can move the state back from 3 or 4.
        state = 2;
        notifyPropertyChanged(32);
        notifyPropertyChanged(2);
        notifyPropertyChanged(5);
        notifyPropertyChanged(9);
        notifyPropertyChanged(8);
        notifyPropertyChanged(30);
    }

    public void setAnswered() {
        raiseState(3);
    }

    public void setIncoming() {
        raiseState(1);
    }

    public void setIdle() {
        raiseState(0);
    }

    public boolean toggleMuted() {
        this.muted = !this.muted;
        notifyPropertyChanged(1);
        return this.muted;
    }

    // The state only moves forward; lower values are ignored.
    private void raiseState(int state) {
        int previous = this.state;
        if (previous >= state)
            return;
        this.state = state;
        notifyPropertyChanged(8);
        notifyPropertyChanged(15);
        notifyPropertyChanged(16);
        notifyPropertyChanged(5);
        notifyPropertyChanged(2);
        notifyPropertyChanged(9);
        notifyPropertyChanged(19);
        // Example: going from 0 to 3 skips this id, while going from 3 to 4 notifies it.
        if (previous > 1)
            notifyPropertyChanged(30);
    }

    public synchronized void toggleActive() {
        // Example: with speakerOn or video true, each call flips active. With both false it only
        // switches active on, and returns without notifying when it is already on, so the controls
        // cannot be hidden.
        if (speakerOn || video) {
            this.active = !this.active;
        } else {
            if (active) return;
            this.active = true;
        }

        setActive(this.active);
    }
}

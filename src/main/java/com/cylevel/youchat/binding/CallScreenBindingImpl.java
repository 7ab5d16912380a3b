/*
 * Connects a call screen layout to a CallViewModel and a CallControlsListener. The constructor
 * maps 29 views out of the inflated tree, creates eleven click listeners that each carry a numeric
 * id, and schedules a full first bind. Setters and observed view-model field changes OR bits into
 * mDirtyFlags and request a rebind. executeBindings then takes and clears those bits, reads only
 * the view-model values whose masks overlap them, and pushes the results into the views. Clicks
 * come back through onItemClick, which turns each listener id into one handler call. mDirtyFlags
 * is shared between threads and is only touched under synchronized(this).
 */
package com.cylevel.youchat.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.ImageViewBindingAdapter;
import android.databinding.adapters.TextViewBindingAdapter;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.NestedScrollView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

public class CallScreenBindingImpl extends CallFragmentBinding implements com.cylevel.youchat.click.ItemClickListener.ItemClickCallback {

    /**
     * No included layouts, so mapBindings is given null here.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * These ten views are found by resource id rather than by tag, and mapBindings stores them at
     * slots 19 to 28 of the 29-entry array that the private constructor reads.
     */
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(com.cylevel.youchat.R.id.sourceHeadset, 19);
        sViewsWithIds.put(com.cylevel.youchat.R.id.sourceHeadsetTxt, 20);
        sViewsWithIds.put(com.cylevel.youchat.R.id.sourceBluetooth, 21);
        sViewsWithIds.put(com.cylevel.youchat.R.id.sourceBluetoothTxt, 22);
        sViewsWithIds.put(com.cylevel.youchat.R.id.sourceHeadsetUsb, 23);
        sViewsWithIds.put(com.cylevel.youchat.R.id.sourceHeadsetUsbTxt, 24);
        sViewsWithIds.put(com.cylevel.youchat.R.id.sourceSpeaker, 25);
        sViewsWithIds.put(com.cylevel.youchat.R.id.sourceSpeakerTxt, 26);
        sViewsWithIds.put(com.cylevel.youchat.R.id.sourceEarPeace, 27);
        sViewsWithIds.put(com.cylevel.youchat.R.id.sourceEarPeaceTxt, 28);
    }

    /**
     * One bit per reason to rebind. 0x1 means the view model was replaced, 0x2 means the handler
     * was replaced, and 0x4 through 0x80000 each stand for one observed view-model field. 0x100000
     * forces a full rebind. The starting value -1 lasts only until the constructor calls
     * invalidateAll. Bits above 0x100000 are only ever set on executeBindings' local copy.
     */
    private long mDirtyFlags = -1L;
    /**
     * What a click on each listener does depends on the id passed to it in the constructor and
     * decoded in onItemClick, not on the field name. For example, notifyListener carries id 1,
     * which calls onMuteClick.
     */
    private final View.OnClickListener keypadListener;
    private final View.OnClickListener cameraListener;
    private final View.OnClickListener speakerSourceListener;
    private final View.OnClickListener videoListener;
    private final View.OnClickListener speakerListener;
    private final View.OnClickListener holdListener;
    private final View.OnClickListener micListener;
    private final View.OnClickListener backListener;
    private final View.OnClickListener overflowListener;
    private final View.OnClickListener flipListener;
    private final View.OnClickListener notifyListener;
    /**
     * Held here rather than in the superclass. Its only use is setHighlighted in executeBindings.
     */
    private final RelativeLayout rootLayout;

    public CallScreenBindingImpl(DataBindingComponent bindingComponent, View root) {
        // mapBindings walks the root view and fills a 29-element array. The tagged views go into
        // slots 0 to 18 and the id-mapped views into 19 to 28.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 29, sIncludes, sViewsWithIds));
    }

    private CallScreenBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the count of observable slots. Only slot 0 is used, and setViewModel registers
        // the view model there.
        super(bindingComponent, root, 1
                , (NestedScrollView) bindings[13]
                , (CircleImageView) bindings[2]
                , (ImageButton) bindings[8]
                , (ImageButton) bindings[9]
                , (ImageButton) bindings[3]
                , (ImageButton) bindings[11]
                , (ImageButton) bindings[10]
                , (ImageButton) bindings[12]
                , (TextView) bindings[5]
                , (TextView) bindings[7]
                , (TextView) bindings[4]
                , (TextView) bindings[6]
                , (CoordinatorLayout) bindings[0]
                , (ImageView) bindings[21]
                , (LinearLayout) bindings[15]
                , (TextView) bindings[22]
                , (ImageView) bindings[27]
                , (LinearLayout) bindings[18]
                , (TextView) bindings[28]
                , (ImageView) bindings[19]
                , (LinearLayout) bindings[14]
                , (TextView) bindings[20]
                , (ImageView) bindings[23]
                , (LinearLayout) bindings[16]
                , (TextView) bindings[24]
                , (ImageView) bindings[25]
                , (LinearLayout) bindings[17]
                , (TextView) bindings[26]
        );
        // The tags were needed only so mapBindings could locate these views. They are cleared
        // afterwards, so the views carry no binding tag.
        this.audioSourcesView.setTag(null);
        this.avatar.setTag(null);
        this.acceptButton.setTag(null);
        this.endCallButton.setTag(null);
        this.cameraSwitchButton.setTag(null);
        this.micButton.setTag(null);
        this.audioSourceButton.setTag(null);
        this.videoButton.setTag(null);
        this.stateText.setTag(null);
        this.statusText.setTag(null);
        this.nameText.setTag(null);
        this.durationText.setTag(null);
        this.coordinator.setTag(null);
        this.rootLayout = (RelativeLayout) bindings[1];
        this.rootLayout.setTag(null);
        this.sourceBluetoothLayout.setTag(null);
        this.sourceEarPeaceLayout.setTag(null);
        this.sourceHeadsetLayout.setTag(null);
        this.sourceHeadsetUsbLayout.setTag(null);
        this.sourceSpeakerLayout.setTag(null);
        // Attaches this binding to the root view so it can be found again from that view.
        setRootTag(root);
        // listeners
        this.keypadListener = new com.cylevel.youchat.click.ItemClickListener(this, 9);
        this.cameraListener = new com.cylevel.youchat.click.ItemClickListener(this, 5);
        this.speakerSourceListener = new com.cylevel.youchat.click.ItemClickListener(this, 10);
        this.videoListener = new com.cylevel.youchat.click.ItemClickListener(this, 6);
        this.speakerListener = new com.cylevel.youchat.click.ItemClickListener(this, 3);
        this.holdListener = new com.cylevel.youchat.click.ItemClickListener(this, 11);
        this.micListener = new com.cylevel.youchat.click.ItemClickListener(this, 7);
        this.backListener = new com.cylevel.youchat.click.ItemClickListener(this, 2);
        this.overflowListener = new com.cylevel.youchat.click.ItemClickListener(this, 8);
        this.flipListener = new com.cylevel.youchat.click.ItemClickListener(this, 4);
        this.notifyListener = new com.cylevel.youchat.click.ItemClickListener(this, 1);
        // This must come after the listeners are created, because the first executeBindings pass
        // under bit 0x100000 attaches these listener objects to the views.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // This replaces any pending bits with 0x100000 alone. Every mask tested in
            // executeBindings contains 0x100000, so the next pass re-reads and re-applies
            // everything.
            mDirtyFlags = 0x100000L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Returns true while any bit is still waiting for executeBindings to take and clear
            // it.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // Id 36 selects the handler and id 28 selects the view model. Any other id returns false,
        // telling the caller that this binding has no such variable.
        if (36 == variableId) {
            setHandler((com.cylevel.youchat.calls.ui.controls.CallControlsListener) variable);
        } else if (28 == variableId) {
            setViewModel((com.cylevel.youchat.calls.ui.controls.CallViewModel) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setHandler(@Nullable com.cylevel.youchat.calls.ui.controls.CallControlsListener Handler) {
        // Bit 0x2 is excluded from the 0x1ffffd mask and from every later mask in executeBindings,
        // so a new handler triggers no view updates. It still takes effect, because onItemClick
        // reads this.handler at click time.
        this.handler = Handler;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(36);
        super.requestRebind();
    }

    @Override
    public void setViewModel(@Nullable com.cylevel.youchat.calls.ui.controls.CallViewModel ViewModel) {
        // This moves observation from the old view model to the new one in slot 0, so later
        // property changes arrive through onFieldChange with localFieldId 0. Bit 0x1 is part of
        // every view-model mask, so a replacement re-reads every value.
        updateRegistration(0, ViewModel);
        this.viewModel = ViewModel;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(28);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot 0 is the only observed object. Changes from any other slot are reported as not
        // handled.
        switch (localFieldId) {
            case 0:
                return onChangeViewModel((com.cylevel.youchat.calls.ui.controls.CallViewModel) object, fieldId);
        }
        return false;
    }

    private boolean onChangeViewModel(com.cylevel.youchat.calls.ui.controls.CallViewModel ViewModel, int fieldId) {
        // Field id 0 means the whole object changed, so it sets 0x1 just as a new view model does.
        // Each other known field id sets exactly one bit. For example, field 35 sets 0x8, which
        // matches only mask 0x100009, so only getAddress and loadAvatar run again. Unknown ids
        // return false and leave the flags unchanged.
        if (fieldId == 0) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        } else if (fieldId == 2) {
            synchronized (this) {
                mDirtyFlags |= 0x4L;
            }
            return true;
        } else if (fieldId == 35) {
            synchronized (this) {
                mDirtyFlags |= 0x8L;
            }
            return true;
        } else if (fieldId == 1) {
            synchronized (this) {
                mDirtyFlags |= 0x10L;
            }
            return true;
        } else if (fieldId == 5) {
            synchronized (this) {
                mDirtyFlags |= 0x20L;
            }
            return true;
        } else if (fieldId == 18) {
            synchronized (this) {
                mDirtyFlags |= 0x40L;
            }
            return true;
        } else if (fieldId == 8) {
            synchronized (this) {
                mDirtyFlags |= 0x80L;
            }
            return true;
        } else if (fieldId == 21) {
            synchronized (this) {
                mDirtyFlags |= 0x100L;
            }
            return true;
        } else if (fieldId == 9) {
            synchronized (this) {
                mDirtyFlags |= 0x200L;
            }
            return true;
        } else if (fieldId == 26) {
            synchronized (this) {
                mDirtyFlags |= 0x400L;
            }
            return true;
        } else if (fieldId == 15) {
            synchronized (this) {
                mDirtyFlags |= 0x800L;
            }
            return true;
        } else if (fieldId == 30) {
            synchronized (this) {
                mDirtyFlags |= 0x1000L;
            }
            return true;
        } else if (fieldId == 32) {
            synchronized (this) {
                mDirtyFlags |= 0x2000L;
            }
            return true;
        } else if (fieldId == 6) {
            synchronized (this) {
                mDirtyFlags |= 0x4000L;
            }
            return true;
        } else if (fieldId == 16) {
            synchronized (this) {
                mDirtyFlags |= 0x8000L;
            }
            return true;
        } else if (fieldId == 34) {
            synchronized (this) {
                mDirtyFlags |= 0x10000L;
            }
            return true;
        } else if (fieldId == 7) {
            synchronized (this) {
                mDirtyFlags |= 0x20000L;
            }
            return true;
        } else if (fieldId == 29) {
            synchronized (this) {
                mDirtyFlags |= 0x40000L;
            }
            return true;
        } else if (fieldId == 11) {
            synchronized (this) {
                mDirtyFlags |= 0x80000L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        // The flags are copied and cleared under the lock, so changes that arrive while the views
        // are being updated set fresh bits for the next pass instead of being lost.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0L;
        }
        com.cylevel.youchat.calls.ui.controls.CallViewModel ViewModel = this.viewModel;
        String duration = null;
        String avatarUrl;
        boolean answered;
        boolean notAnswered;
        Drawable videoIcon;
        int state;
        Drawable cameraIcon;
        int stateIcon;
        Drawable micIcon;
        boolean connected;
        int stateVisibility;
        int selectedAudioSource;
        int durationVisibility;
        boolean[] sources;
        int avatarVisibility;
        int cameraSwitchVisibility;
        boolean avatarVisible;
        int statusTextRes;
        String name;

        // 0x1ffffd covers every bit from 0x1 through 0x100000 except 0x2. A change that only
        // replaced the handler therefore skips all view-model reads.
        if ((dirtyFlags & 0x1ffffdL) != 0L) {
            // Mask 0x140001 combines field 29 (0x40000), a view-model swap and a full rebind. The
            // same mask decides below whether videoButton gets the new icon.
            long videoFlags = dirtyFlags & 0x140001L;
            if (videoFlags != 0L) {
                boolean videoOff = !(ViewModel != null ? ViewModel.getSpeakerOn() : false);
                if (videoFlags != 0L) {
                    // The branch-taken bits recorded here are not tested again anywhere in this
                    // method.
                    dirtyFlags |= videoOff ? 17179869184L : 8589934592L;
                }
                videoIcon = getDrawableFromResource(this.videoButton,
                        videoOff ? com.cylevel.youchat.R.drawable.ic_video_off : com.cylevel.youchat.R.drawable.ic_video);
            } else {
                videoIcon = null;
            }
            // Read when either consumer is dirty: setButtonVisibleForState (0x108101) or setStateText
            // (0x100181).
            if ((dirtyFlags & 0x108181L) != 0L && ViewModel != null) {
                // If the view model is null, or neither mask matches, state falls back to 0.
                state = ViewModel.getState();
            } else {
                state = 0;
            }
            if ((dirtyFlags & 0x108101L) != 0L && ViewModel != null) {
                connected = ViewModel.isConnected();
            } else {
                connected = false;
            }
            // canEndCall drives the visibility of stateText. Its mask includes field 9 (0x200).
            long stateVisibleFlags = dirtyFlags & 0x100201L;
            if (stateVisibleFlags != 0L) {
                boolean stateVisible;
                if (ViewModel != null) {
                    stateVisible = ViewModel.canEndCall();
                } else {
                    stateVisible = false;
                }
                if (stateVisibleFlags != 0L) {
                    dirtyFlags |= stateVisible ? 16777216L : 8388608L;
                }
                stateVisibility = stateVisible ? View.VISIBLE : View.GONE;
            } else {
                stateVisibility = 0;
            }
            // Both values are read together because updateSourceLayouts needs both.
            // setSourceIcon needs only the selection, under the narrower mask 0x110001.
            if ((dirtyFlags & 0x190001L) != 0L && ViewModel != null) {
                selectedAudioSource = ViewModel.getSourceIndex();
                sources = ViewModel.getSources();
            } else {
                sources = null;
                selectedAudioSource = 0;
            }
            // canAnswer controls the visibility of avatar and nameText, and it is also passed to
            // setHighlighted on rootLayout. All three are refreshed together under mask 0x100005.
            long avatarFlags = dirtyFlags & 0x100005L;
            if (avatarFlags != 0L) {
                if (ViewModel != null) {
                    avatarVisible = ViewModel.canAnswer();
                } else {
                    avatarVisible = false;
                }
                if (avatarFlags != 0L) {
                    dirtyFlags |= avatarVisible ? 67108864L : 33554432L;
                }
                avatarVisibility = avatarVisible ? View.VISIBLE : View.GONE;
            } else {
                avatarVisibility = 0;
                // avatarVisible is also passed to setHighlighted, so it gets a defined value even
                // when unchanged.
                avatarVisible = false;
            }
            // getVideoEnabled picks between ic_mic and ic_mic_off for micButton. A null view model
            // gives ic_mic_off.
            long micFlags = dirtyFlags & 0x120001L;
            if (micFlags != 0L) {
                boolean micEnabled;
                if (ViewModel != null) {
                    micEnabled = ViewModel.getVideoEnabled();
                } else {
                    micEnabled = false;
                }
                if (micFlags != 0L) {
                    dirtyFlags |= micEnabled ? 1073741824L : 536870912L;
                }
                micIcon = getDrawableFromResource(this.micButton,
                        micEnabled ? com.cylevel.youchat.R.drawable.ic_mic : com.cylevel.youchat.R.drawable.ic_mic_off);
            } else {
                micIcon = null;
            }
            // getAddress is passed to loadAvatar. It stays null when the mask is clear or the view
            // model is null.
            avatarUrl = (dirtyFlags & 0x100009L) != 0L && ViewModel != null ? ViewModel.getAddress() : null;
            long cameraSwitchFlags = dirtyFlags & 0x100021L;
            if (cameraSwitchFlags != 0L) {
                boolean cameraSwitchVisible;
                if (ViewModel != null) {
                    // shouldShowVideo decides whether cameraSwitchButton is VISIBLE or GONE.
                    cameraSwitchVisible = ViewModel.shouldShowVideo();
                } else {
                    cameraSwitchVisible = false;
                }
                if (cameraSwitchFlags != 0L) {
                    dirtyFlags |= cameraSwitchVisible ? 268435456L : 134217728L;
                }
                cameraSwitchVisibility = cameraSwitchVisible ? View.VISIBLE : View.GONE;
            } else {
                cameraSwitchVisibility = 0;
            }
            // The value is a string resource id, applied later with statusText.setText(int).
            if ((dirtyFlags & 0x101001L) != 0L && ViewModel != null) {
                statusTextRes = ViewModel.getStateTextResId();
            } else {
                statusTextRes = 0;
            }
            long cameraFlags = dirtyFlags & 0x100011L;
            if (cameraFlags != 0L) {
                boolean rearCamera;
                if (ViewModel != null) {
                    // getMuted picks between the rear and front camera icons for
                    // cameraSwitchButton.
                    rearCamera = ViewModel.getMuted();
                } else {
                    rearCamera = false;
                }
                if (cameraFlags != 0L) {
                    dirtyFlags |= rearCamera ? 274877906944L : 137438953472L;
                }
                cameraIcon = getDrawableFromResource(this.cameraSwitchButton,
                        rearCamera ? com.cylevel.youchat.R.drawable.ic_camera_rear
                        : com.cylevel.youchat.R.drawable.ic_camera_front);
            } else {
                cameraIcon = null;
            }
            if ((dirtyFlags & 0x100181L) != 0L && ViewModel != null) {
                stateIcon = ViewModel.getStatusResId();
            } else {
                stateIcon = 0;
            }
            if ((dirtyFlags & 0x100041L) != 0L && ViewModel != null) {
                name = ViewModel.getPhoneAddress();
            } else {
                name = null;
            }
            // isInProgress is read on fields 30 and 32 (0x2000 and 0x4000). The result feeds the
            // button layout decisions further down.
            long answeredFlags = dirtyFlags & 0x106001L;
            if (answeredFlags != 0L) {
                if (ViewModel != null) {
                    answered = ViewModel.isInProgress();
                } else {
                    answered = false;
                }
                if (answeredFlags != 0L) {
                    dirtyFlags |= answered ? 4194304L : 2097152L;
                }
                notAnswered = !answered;
                // When the call is not answered, bit 0x100000000 is set. That bit is what lets
                // isIncoming be read below. When the call is answered, isIncoming is skipped.
                if ((dirtyFlags & 0x106001L) != 0L) {
                    if (notAnswered) {
                        dirtyFlags |= 0x100000000L;
                    } else {
                        dirtyFlags |= 0x80000000L;
                    }
                }
            } else {
                notAnswered = false;
                answered = false;
            }
            // When this mask is clear, duration keeps the null it was declared with.
            if ((dirtyFlags & 0x100401L) != 0L && ViewModel != null) {
                duration = ViewModel.getStatusText();
            }
            long durationFlags = dirtyFlags & 0x100801L;
            if (durationFlags != 0L) {
                boolean durationVisible;
                if (ViewModel != null) {
                    // isRinging decides whether durationText is VISIBLE or GONE.
                    durationVisible = ViewModel.isRinging();
                } else {
                    durationVisible = false;
                }
                if (durationFlags != 0L) {
                    dirtyFlags |= durationVisible ? 68719476736L : 34359738368L;
                }
                durationVisibility = durationVisible ? View.VISIBLE : View.GONE;
            } else {
                durationVisibility = 0;
            }
        } else {
            // This path is reached when only bit 0x2 is set. With 0x2 alone, every later mask test
            // also fails, so no view is touched.
            sources = null;
            cameraIcon = null;
            avatarUrl = null;
            micIcon = null;
            videoIcon = null;
            name = null;
            duration = null;
            avatarVisibility = 0;
            state = 0;
            selectedAudioSource = 0;
            avatarVisible = false;
            connected = false;
            notAnswered = false;
            answered = false;
            cameraSwitchVisibility = 0;
            stateVisibility = 0;
            stateIcon = 0;
            statusTextRes = 0;
            durationVisibility = 0;
        }

        // read only while the call is not answered yet (flags set above)
        boolean outgoing;
        boolean notOutgoing;
        // Both bits in 0x100200000 are set only by the not-answered branch above. Without them,
        // both outgoing and notOutgoing stay false.
        if ((dirtyFlags & 0x100200000L) != 0L) {
            if (ViewModel != null) {
                outgoing = ViewModel.isIncoming();
            } else {
                outgoing = false;
            }
            // notOutgoing is computed only when 0x100000000 marks the call as not answered.
            if ((dirtyFlags & 0x100000000L) != 0L) {
                notOutgoing = !outgoing;
            } else {
                notOutgoing = false;
            }
        } else {
            outgoing = false;
            notOutgoing = false;
        }
        long callFlags = dirtyFlags & 0x106001L;
        boolean endCallShown;
        boolean acceptShown;
        if (callFlags != 0L) {
            // Worked cases. Answered gives end shown and accept hidden. Not answered with
            // isIncoming true gives end shown and accept hidden. Not answered with isIncoming
            // false gives end hidden and accept shown.
            endCallShown = answered ? true : outgoing;
            acceptShown = notAnswered ? notOutgoing : false;
        } else {
            acceptShown = false;
            endCallShown = false;
        }

        if ((dirtyFlags & 0x190001L) != 0L) {
            // sources may be null here when the view model is null.
            com.cylevel.youchat.calls.ui.controls.CallViewModel.updateSourceLayouts(this.audioSourcesView, sources, selectedAudioSource);
        }
        if ((dirtyFlags & 0x100009L) != 0L) {
            com.cylevel.youchat.calls.ui.controls.CallViewModel.loadAvatar(this.avatar, avatarUrl);
        }
        if ((dirtyFlags & 0x100005L) != 0L) {
            this.avatar.setVisibility(avatarVisibility);
            this.nameText.setVisibility(avatarVisibility);
            com.cylevel.youchat.calls.ui.controls.CallViewModel.setHighlighted(this.rootLayout, avatarVisible);
        }
        // The listeners are final and never replaced, so they are attached only on a full rebind.
        // acceptButton maps to onAcceptClick, endCallButton to onEndCallClick, cameraSwitchButton
        // to onMuteClick, micButton to onSpeakerClick, audioSourceButton to onVideoClick and
        // videoButton to onHoldClick. The source layouts map to onSourceSelected indices as
        // follows: bluetooth 4, earpiece 1, headset 2, USB headset 3, speaker 0.
        if ((dirtyFlags & 0x100000L) != 0) {
            this.acceptButton.setOnClickListener(this.backListener);
            this.endCallButton.setOnClickListener(this.speakerListener);
            this.cameraSwitchButton.setOnClickListener(this.notifyListener);
            this.micButton.setOnClickListener(this.cameraListener);
            this.audioSourceButton.setOnClickListener(this.flipListener);
            this.videoButton.setOnClickListener(this.videoListener);
            this.sourceBluetoothLayout.setOnClickListener(this.overflowListener);
            this.sourceEarPeaceLayout.setOnClickListener(this.holdListener);
            this.sourceHeadsetLayout.setOnClickListener(this.micListener);
            this.sourceHeadsetUsbLayout.setOnClickListener(this.keypadListener);
            this.sourceSpeakerLayout.setOnClickListener(this.speakerSourceListener);
        }
        if (callFlags != 0L) {
            // Both acceptButton adapters receive the same acceptShown value. endCallButton gets
            // its position update here and its state-based visibility just below, in the same
            // pass.
            com.cylevel.youchat.calls.ui.controls.CallViewModel.updateLayoutMargin((View) this.acceptButton, acceptShown);
            com.cylevel.youchat.calls.ui.controls.CallViewModel.setCallButtonVisible(this.acceptButton, acceptShown);
            com.cylevel.youchat.calls.ui.controls.CallViewModel.updateLayoutPosition((View) this.endCallButton, endCallShown);
        }
        if ((dirtyFlags & 0x108101L) != 0L) {
            com.cylevel.youchat.calls.ui.controls.CallViewModel.setButtonVisibleForState(this.endCallButton, connected, state);
        }
        if ((dirtyFlags & 0x100011L) != 0L) {
            ImageViewBindingAdapter.setImageDrawable(this.cameraSwitchButton, cameraIcon);
        }
        if ((dirtyFlags & 0x100021L) != 0L) {
            this.cameraSwitchButton.setVisibility(cameraSwitchVisibility);
        }
        if ((dirtyFlags & 0x120001L) != 0L) {
            ImageViewBindingAdapter.setImageDrawable(this.micButton, micIcon);
        }
        // This mask is narrower than the 0x108101 used to read connected. A change to field 21
        // (0x100) alone therefore re-reads connected for setButtonVisibleForState but skips these
        // five calls. audioSourceButton and videoButton each receive two visibility adapters,
        // applied in this order.
        if ((dirtyFlags & 0x108001L) != 0L) {
            com.cylevel.youchat.calls.ui.controls.CallViewModel.setCallButtonVisible(this.micButton, connected);
            com.cylevel.youchat.calls.ui.controls.CallViewModel.setButtonVisible(this.audioSourceButton, connected);
            com.cylevel.youchat.calls.ui.controls.CallViewModel.setEndButtonVisible(this.audioSourceButton, connected);
            com.cylevel.youchat.calls.ui.controls.CallViewModel.setEndButtonVisible(this.videoButton, connected);
            com.cylevel.youchat.calls.ui.controls.CallViewModel.setCallButtonVisible(this.videoButton, connected);
        }
        if ((dirtyFlags & 0x110001L) != 0L) {
            // Only the selected index matters here. The sources array is used solely by
            // updateSourceLayouts.
            com.cylevel.youchat.calls.ui.controls.CallViewModel.setSourceIcon(this.audioSourceButton, selectedAudioSource);
        }
        if ((dirtyFlags & 0x140001L) != 0L) {
            ImageViewBindingAdapter.setImageDrawable(this.videoButton, videoIcon);
        }
        if ((dirtyFlags & 0x100201L) != 0L) {
            this.stateText.setVisibility(stateVisibility);
        }
        if ((dirtyFlags & 0x100181L) != 0L) {
            // stateIcon and state are both read under mask 0x100181, so they always reach this
            // call from the same pass.
            com.cylevel.youchat.calls.ui.controls.CallViewModel.setStateText(this.stateText, stateIcon, state);
        }
        if ((dirtyFlags & 0x101001L) != 0L) {
            this.statusText.setText(statusTextRes);
        }
        if ((dirtyFlags & 0x100041L) != 0L) {
            TextViewBindingAdapter.setText(this.nameText, name);
        }
        if ((dirtyFlags & 0x100401L) != 0L) {
            TextViewBindingAdapter.setText(this.durationText, duration);
        }
        if ((dirtyFlags & 0x100801L) != 0L) {
            this.durationText.setVisibility(durationVisibility);
        }
    }

    @Override
    public final void onItemClick(int sourceId, android.view.View callback) {
        com.cylevel.youchat.calls.ui.controls.CallControlsListener handler;
        switch (sourceId) {
            case 1:
                handler = this.handler;
                if (handler != null) {
                    handler.onMuteClick(callback);
                }
                break;
            case 2:
                handler = this.handler;
                if (handler != null) {
                    handler.onAcceptClick(callback);
                }
                break;
            case 3:
                handler = this.handler;
                if (handler != null) {
                    handler.onEndCallClick(callback);
                }
                break;
            case 4:
                handler = this.handler;
                if (handler != null) {
                    handler.onVideoClick(callback);
                }
                break;
            case 5:
                handler = this.handler;
                if (handler != null) {
                    handler.onSpeakerClick(callback);
                }
                break;
            case 6:
                handler = this.handler;
                if (handler != null) {
                    handler.onHoldClick(callback);
                }
                break;
            case 7:
                handler = this.handler;
                if (handler != null) {
                    // The fixed second argument is the source index tied to the layout that owns
                    // this listener. For example, id 10 is the speaker layout and passes 0.
                    handler.onSourceSelected(callback, 2);
                }
                break;
            case 8:
                handler = this.handler;
                if (handler != null) {
                    handler.onSourceSelected(callback, 4);
                }
                break;
            case 9:
                handler = this.handler;
                if (handler != null) {
                    handler.onSourceSelected(callback, 3);
                }
                break;
            case 10:
                handler = this.handler;
                if (handler != null) {
                    handler.onSourceSelected(callback, 0);
                }
                break;
            case 11:
                handler = this.handler;
                if (handler != null) {
                    handler.onSourceSelected(callback, 1);
                }
                break;
        }
    }

}

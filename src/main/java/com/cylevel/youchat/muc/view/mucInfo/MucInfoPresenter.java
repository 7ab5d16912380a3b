/*
 * Drives a screen that shows and edits one multi-user chat room, keeping the room JID, a
 * MucScanModel snapshot, name, description and alias text, and an admin count, and pushing changes
 * into MucInfoActivity. Room data comes from three places: the local VCard contact repository
 * (loadLocalInfo, applyRoomInfo), the MucRepository's asynchronous room load (loadRoomInfo,
 * refreshView), and server calls made through MucRequests or MucProvider's manager. Results are
 * moved onto the main thread with ThreadUtils before they touch the activity. refresh registers
 * the presenter with the repository and watches its connection state, and each connected signal
 * forces refreshView. Publish tasks and QR generation share one single-thread executor, and
 * membership calls are posted to App's primary handler.
 */
package com.cylevel.youchat.muc.view.mucInfo;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.MutableLiveData;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.api.http.ResponseCallback;
import com.cylevel.youchat.callback.ResultCallback;
import com.cylevel.youchat.chat.delete.Result;
import com.cylevel.youchat.muc.MucMember;
import com.cylevel.youchat.muc.MucProvider;
import com.cylevel.youchat.muc.MucPublishException;
import com.cylevel.youchat.muc.MucRoomFactory;
import com.cylevel.youchat.muc.repository.MucRepository;
import com.cylevel.youchat.muc.requests.MucRequests;
import com.cylevel.youchat.muc.view.MucScanModel;
import com.cylevel.youchat.spam.SpamReportApi;
import com.cylevel.youchat.spam.SpamReportApiClient;
import com.cylevel.youchat.util.CryptUtil;
import com.cylevel.youchat.util.ThreadUtils;
import com.cylevel.youchat.vcard2.VCardRepositoryProvider;
import com.cylevel.youchat.vcard2.model.Contact;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class MucInfoPresenter implements SpamReportApi.ReportResultListener {

    private MucInfoActivity activity;
    private MucScanModel mucInfo;
    private String roomJid;
    /**
     * Single worker thread shared by publish tasks and QR generation, so a QR request waits behind
     * any queued publish task.
     */
    Executor executor;
    private String fallbackName;
    /**
     * Stays true until the first main-thread run of refreshView ends; while true, refresh also
     * calls loadRoomInfo and refreshView loads from the repository even without forceUpdate.
     */
    private boolean firstLoad = true;
    /**
     * Number of members whose affiliation equals 1, recounted in setMembers and after each
     * repository load in refreshView.
     */
    private int adminCount = 0;
    private String roomName;
    private String roomDescription;
    private String roomAlias;
    /**
     * Receives the outcome of updateRoomName; getPublishResult hands it out to the caller.
     */
    private MutableLiveData<Boolean> publishResult = new MutableLiveData<>();
    /**
     * Volatile because it is set on the executor thread and cleared on the main thread in
     * onPublishResult.
     */
    private volatile boolean publishing;
    /**
     * Spam report client that reports back through this object's onSuccess and onError.
     */
    private final SpamReportApi presenter;

    /**
     * Starts with an empty MucScanModel so getMembers and getDisplayName have a model before any
     * load, and passes itself to the report client as its result listener.
     */
    MucInfoPresenter(String roomJid, MucInfoActivity activity) {
        this.activity = activity;
        this.mucInfo = new MucScanModel();
        this.roomJid = roomJid;
        this.executor = Executors.newSingleThreadExecutor();
        this.presenter = new SpamReportApiClient(this);
    }

    /**
     * Each call runs on the presenter's single-thread executor, so tasks run one at a time and the
     * publishing flag turns away a later task while one is in flight.
     */
    private Runnable createPublishTask(final String text, final boolean published) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    if (publishing) {
                        return;
                    }
                    publishing = true;
                    // When the room is already in the requested state, the flag is cleared at
                    // once; otherwise it stays set until onPublishResult clears it, and every task
                    // queued meanwhile returns early.
                    if (isPublished(text) == published) {
                        publishing = false;
                        return;
                    }
                    // The flag is not cleared here on success, because it is the publish-result
                    // callback that ends the in-flight state.
                    new MucRoomFactory().createRoom(text).publish(published);
                } catch (MucPublishException e) {
                    // Failure clears the flag so a later publish call can try again.
                    Log.e("MUC_INFO", "Publishing room failed. " + e.getMessage());
                    publishing = false;
                }
            }
        };
    }

    /**
     * Must run on the main thread because it ends by refreshing the activity header. The scan
     * model's id takes the description and its avatar takes the name, exactly as written, which is
     * why getDisplayName and loadRoomInfo read the name back from getAvatar.
     */
    private void applyRoomInfo(Contact info) {
        roomName = info.getName();
        roomDescription = info.getDescription();
        roomAlias = info.getAlias();
        mucInfo.setId(roomDescription);
        mucInfo.setAvatar(roomName);
        activity.updateHeader();
    }

    private void updateRoomName() {
        String roomTextJid = roomJid;
        // When org.jxmpp.util.XmppStringUtils.isBareJid accepts the room JID, the form from org.jxmpp.util.XmppStringUtils.parseLocalpart is
        // sent instead.
        if (org.jxmpp.util.XmppStringUtils.isBareJid(roomJid)) {
            roomTextJid = org.jxmpp.util.XmppStringUtils.parseLocalpart(roomJid);
        }
        // A null room name is sent as an empty string; the returned LiveData is filled later by
        // the request callbacks.
        final MutableLiveData<Boolean> result = createRoom(roomName == null ? "" : roomName, roomTextJid);
        // The observer is tied to the activity lifecycle and removes itself after the first
        // non-null value, so each call forwards exactly one outcome.
        result.observe(activity, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isSuccess) {
                if (isSuccess == null) return;
                if (activity == null) return;
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        publishResult.postValue(isSuccess);
                    }
                });
                result.removeObserver(this);
            }
        });

    }

    /**
     * Only called on the first refresh. The null check drops a failed load without touching the
     * title.
     */
    private void loadRoomInfo() {
        MucRepository repository = MucProvider.getRepository();
        repository.loadRoomAsync(roomJid, new ResultCallback<MucScanModel>() {
            @Override
            public void onResult(final MucScanModel info) {
                if (info == null) return;
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The title is replaced only when
                        // com.google.android.gms.common.util.Strings.isEmptyOrWhitespace(roomName) is true; otherwise the
                        // name already held is kept.
                        if (!com.google.android.gms.common.util.Strings.isEmptyOrWhitespace(roomName)) return;
                        roomName = info.getAvatar();
                        activity.setTitle(roomName);
                    }
                });
            }
        });
    }

    /**
     * A null LiveData from the repository means nothing is observed. Each true value forces a
     * server refresh, and null or false values are ignored.
     */
    private void observePublishState() {
        MucRepository repository = MucProvider.getRepository();
        LiveData<Boolean> publishState = repository.getConnectionState();
        if (publishState == null) return;
        publishState.observe(activity, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isConnected) {
                if (isConnected == null) return;
                if (!isConnected) return;
                refreshView(true, false);
            }
        });
    }

    private void loadLocalInfo() {
        Contact roomInfo = VCardRepositoryProvider.getRepository().getContact(roomJid);
        if (roomInfo == null) return;
        applyRoomInfo(roomInfo);
    }

    int getAdminCount() {
        return adminCount;
    }

    LiveData<List<MucMember>> searchMembers(String memberName) {
        return MucProvider.getRepository().searchMembers(roomJid, memberName);
    }

    /**
     * Returns at once with an empty LiveData that the request fills later: false on any error,
     * true on success. On success the repository first runs leaveRoomFully for this presenter's
     * own roomJid, not for the ownerJid argument.
     */
    MutableLiveData<Boolean> createRoom(String roomName, String ownerJid) {
        final MutableLiveData<Boolean> result = new MutableLiveData<>();
        new MucRequests.LeaveMucAsync(roomName, ownerJid, new ResponseCallback<Void>() {
            @Override
            public void onError(ApiError error) {
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        result.postValue(false);
                    }
                });
            }

            @Override
            public void onSuccess(Void object) {
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        MucProvider.getRepository().leaveRoomFully(roomJid);
                        result.postValue(true);
                    }
                });

            }
        }).execute();
        return result;
    }

    /**
     * The posted value is a string resource id, either the error's message or
     * R.string.action_done, so an observer can show it directly. The request uses the roomName
     * field, which is null until room info has been applied.
     */
    MutableLiveData<Integer> updateMembers(String calleeJid, ArrayList<String> members) {
        final MutableLiveData<Integer> result = new MutableLiveData<>();
        new MucRequests.KickFromMuc(roomName, calleeJid, members, new ResponseCallback<Void>() {
            @Override
            public void onError(ApiError error) {
                result.postValue(error.getMessageResourceId());
            }

            @Override
            public void onSuccess(Void object) {
                result.postValue(R.string.action_done);
            }
        }).execute();
        return result;
    }

    /**
     * Both report callbacks lead to updateRoomName, whatever the error code or source id.
     */
    @Override
    public void onError(int errorCode) {
        updateRoomName();
    }

    /**
     * Can be called from any thread; the work is moved to the main thread because applyRoomInfo
     * updates the activity.
     */
    public void postRoomInfo(final Contact info) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                applyRoomInfo(info);
            }
        });
    }

    public void onPublishResult(String roomJid, final boolean publishState) {
        // Callbacks for other rooms are ignored; a null roomJid argument would throw
        // NullPointerException here.
        if (!roomJid.equals(this.roomJid)) return;
        if (activity == null) return;
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                activity.updatePublicControls(publishState);
                // Clearing the flag here ends the in-flight state begun by a publish task.
                publishing = false;
            }
        });

    }

    /**
     * Each bare JID is reduced to its localpart, for example "user@host" becomes "user", while any
     * other string is kept as is. The normalized list is built before posting so the runnable sees
     * a fixed copy.
     */
    void inviteMembers(ArrayList<String> contactJids) {
        final ArrayList<String> contacts = new ArrayList<>(contactJids.size());
        final String owner = roomJid;
        for (String contact : contactJids) {
            if (org.jxmpp.util.XmppStringUtils.isBareJid(contact))
                contact = org.jxmpp.util.XmppStringUtils.parseLocalpart(contact);
            contacts.add(contact);
        }
        final String normalizedOwner =
                org.jxmpp.util.XmppStringUtils.isBareJid(owner) ? org.jxmpp.util.XmppStringUtils.parseLocalpart(owner) : owner;
        // The request is started from the primary handler; success forces a server refresh and
        // failure shows the error's message as a toast.
        App.getPrimaryHandler().post(new Runnable() {
            @Override
            public void run() {
                new MucRequests.InviteToMuc(roomName, normalizedOwner, contacts, new ResponseCallback<Void>() {
                    @Override
                    public void onError(final ApiError error) {
                        ThreadUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(App.getAppContext(), error.getMessageResourceId(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onSuccess(Void object) {
                        ThreadUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshView(true, false);
                            }
                        });
                    }
                }).execute();
            }
        });
    }

    /**
     * Admins are members with affiliation 1, so affiliations [1, 0, 1] give an adminCount of 2.
     * The model and count are updated even when the activity is gone, and only the role refresh is
     * skipped.
     */
    public void setMembers(List<MucMember> members) {
        mucInfo.setParticipants(members);
        int count = 0;
        for (MucMember member : members) {
            if (member.getAffiliation() == 1) {
                count += 1;
            }
        }
        adminCount = count;
        if (activity == null) return;
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                activity.updateRole();
            }
        });
    }

    /**
     * Only queues the task; the outcome arrives later through onPublishResult.
     */
    void publish(boolean published) {
        executor.execute(createPublishTask(roomJid, published));
    }

    /**
     * With both flags false, refreshView(false, false) runs and hits the repository only on first
     * load. refreshUI reloads local info directly. forceUpdateFromServer alone calls no refresh
     * here and relies on the connection-state observer registered below.
     */
    public void refresh(boolean forceUpdateFromServer, boolean refreshUI) {
        if (firstLoad) {
            loadRoomInfo();
        }
        if (!forceUpdateFromServer && !refreshUI) {
            refreshView(false, false);
        }
        if (refreshUI) {
            loadLocalInfo();
        }

        MucRepository repository = MucProvider.getRepository();
        // Registration and the connection observer are repeated on every call, not only the first.
        repository.setCurrentMucInfo(this);
        repository.addMucInfoListener(this);
        observePublishState();
    }

    public String getRoomDescription() {
        return roomDescription;
    }

    @Override
    public void onSuccess(int sourceId) {
        updateRoomName();
    }

    /**
     * Uses the same JID normalization as inviteMembers. removeMucAdmins runs synchronously on the
     * handler thread and returns a Result: success forces a refresh, failure shows the error's
     * message as a toast on the main thread.
     */
    void kickMembers(List<String> usernames) {
        final ArrayList<String> contacts = new ArrayList<>(usernames.size());
        final String owner = roomJid;
        for (String contact : usernames) {
            if (org.jxmpp.util.XmppStringUtils.isBareJid(contact))
                contact = org.jxmpp.util.XmppStringUtils.parseLocalpart(contact);
            contacts.add(contact);
        }
        final String normalizedOwner = org.jxmpp.util.XmppStringUtils.isBareJid(owner) ? org.jxmpp.util.XmppStringUtils.parseLocalpart(owner) : owner;
        App.getPrimaryHandler().post(new Runnable() {
            @Override
            public void run() {
                final Result result = MucProvider.getManager().removeMucAdmins(contacts, normalizedOwner, roomName);
                if (result.isSuccess()) {
                    refreshView(true, false);
                    return;
                }
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(App.getAppContext(), result.getError().getMessageResourceId(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * The whole body runs on the main thread. The loading indicator wraps only the synchronous
     * local load, and the async callback clears it again.
     */
    void refreshView(final boolean forceUpdate, final boolean refresh) {
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                activity.setLoading(true);
                loadLocalInfo();
                activity.setLoading(false);
                MucRepository repository = MucProvider.getRepository();
                // The repository is queried when forced or on first load; otherwise, if refresh is
                // set, only the title is reset from roomName.
                if (forceUpdate || firstLoad) {
                    repository.loadRoomAsync(roomJid, new ResultCallback<MucScanModel>() {
                        @Override
                        public void onResult(final MucScanModel info) {
                            ThreadUtils.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (activity == null) {
                                        return;
                                    }
                                    if (info == null) return;
                                    // The loaded model replaces the whole snapshot, so members set
                                    // earlier through setMembers are dropped and the admin count
                                    // is recomputed from the new list.
                                    mucInfo = info;
                                    int count = 0;
                                    for (MucMember member : mucInfo.getParticipants()) {
                                        if (member.getAffiliation() == 1) {
                                            count += 1;
                                        }
                                    }
                                    adminCount = count;
                                    activity.updateRole();
                                    activity.setLoading(false);
                                }
                            });

                        }
                    });
                } else if (refresh) {
                    activity.setTitle(roomName);
                }

                // Cleared after the async load has been started, so its callback never sees
                // firstLoad as true.
                firstLoad = false;
            }
        });
    }

    /**
     * The room is always built from the presenter's own JID and the argument is only passed to
     * isPublic; createPublishTask passes that same JID.
     */
    public boolean isPublished(String roomJid) {
        return new MucRoomFactory().createRoom(this.roomJid).isPublic(roomJid);
    }

    /**
     * Returns the alias, not the name.
     */
    String getTitle() {
        return roomAlias;
    }

    void renameRoom(String newRoomName) {
        final String owner = roomJid;
        // The new name and the owner go through the same bare-JID to localpart reduction used for
        // member lists.
        final String newName = org.jxmpp.util.XmppStringUtils.isBareJid(newRoomName) ? org.jxmpp.util.XmppStringUtils.parseLocalpart(newRoomName) : newRoomName;
        final String normalizedOwner = org.jxmpp.util.XmppStringUtils.isBareJid(owner) ? org.jxmpp.util.XmppStringUtils.parseLocalpart(owner) : owner;
        App.getPrimaryHandler().post(new Runnable() {
            @Override
            public void run() {
                // Called with the normalized owner, the normalized new name and the current
                // roomName field, in that order; the Result is handled like the other membership
                // calls.
                final Result result = MucProvider.getManager().changeMucOwner(normalizedOwner, newName, roomName);
                if (result.isSuccess()) {
                    refreshView(true, false);
                    return;
                }
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(App.getAppContext(), result.getError().getMessageResourceId(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Same flow as kickMembers, but the normalized list goes to addMucAdmins.
     */
    void banMembers(List<String> usernames) {
        final ArrayList<String> contacts = new ArrayList<>(usernames.size());
        final String owner = roomJid;
        for (String contact : usernames) {
            if (org.jxmpp.util.XmppStringUtils.isBareJid(contact))
                contact = org.jxmpp.util.XmppStringUtils.parseLocalpart(contact);
            contacts.add(contact);
        }
        final String normalizedOwner = org.jxmpp.util.XmppStringUtils.isBareJid(owner) ? org.jxmpp.util.XmppStringUtils.parseLocalpart(owner) : owner;
        App.getPrimaryHandler().post(new Runnable() {
            @Override
            public void run() {
                final Result result = MucProvider.getManager().addMucAdmins(contacts, normalizedOwner, roomName);
                if (result.isSuccess()) {
                    refreshView(true, false);
                    return;
                }
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(App.getAppContext(), result.getError().getMessageResourceId(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    List<MucMember> getMembers() {
        return mucInfo.getParticipants();
    }

    public String getRoomJid() {
        return roomJid;
    }

    /**
     * Tries the model's avatar field first when it is non-empty, then the cached contact's name,
     * and only falls back to fallbackName when there is no cached contact.
     */
    String getDisplayName() {
        if (mucInfo != null) {
            if (mucInfo.getAvatar() != null && !mucInfo.getAvatar().isEmpty())
                return mucInfo.getAvatar();
        }
        Contact roomInfo = VCardRepositoryProvider.getRepository().getContact(roomJid);
        if (roomInfo == null) {
            return fallbackName;
        }
        return roomInfo.getName();
    }

    void showQrCode() {
        // Encryption and QR rendering run on the worker thread; only the dialog work is moved back
        // to the main thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // the QR code carries the encrypted room JID
                    String qrCodeData = new CryptUtil().encrypt(roomJid,
                            "YOUR_QR_CODE_KEY",
                            "YOUR_QR_CODE_IV");
                    // The QR code is sized from the shorter screen side. For a 1080x1920 display
                    // it is rendered at 270x270 and later scaled to 1080x1080.
                    int smallestWidth = Math.min(activity.getResources().getDisplayMetrics().widthPixels,
                            activity.getResources().getDisplayMetrics().heightPixels);
                    net.glxn.qrgen.android.QRCode qrCode = net.glxn.qrgen.android.QRCode.from(qrCodeData);
                    qrCode.withSize(smallestWidth / 4, smallestWidth / 4);
                    final Bitmap qrBitmap = qrCode.bitmap();
                    final int size = smallestWidth;
                    ThreadUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.QRCodeDialogStyle);
                            dialogBuilder.setView(R.layout.dialog_share_muc_qrcode);
                            dialogBuilder.setNegativeButton(R.string.action_done, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                            final AlertDialog dialog = dialogBuilder.create();
                            dialog.show();
                            // The image view is looked up only after show(), because an
                            // AlertDialog's content view is installed when it is shown. A missing
                            // view skips the image.
                            ImageView qrCodeImage = (ImageView) dialog.findViewById(R.id.muc_qr_code_image);
                            if (qrCodeImage == null) return;
                            // Scaling with filtering off keeps the QR modules as hard-edged blocks
                            // instead of blurring them.
                            qrCodeImage.setImageBitmap(Bitmap.createScaledBitmap(qrBitmap, size, size, false));
                            qrCodeImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        }
                    });
                } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException | UnsupportedEncodingException e) {
                    Log.e("MUC_INFO", "Failed to create QR Code for Muc. ", e);
                }
            }
        });
    }

    /**
     * Each call also sends a report for this room. The report callbacks then run updateRoomName,
     * whose result is posted into the same LiveData returned here.
     */
    public MutableLiveData<Boolean> getPublishResult() {
        presenter.reportChat(roomJid);
        return publishResult;
    }

    public void clearRoomCache() {
        MucProvider.getRepository().clearCurrentMucInfo();
    }
}

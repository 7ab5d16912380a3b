/*
 * Scans QR codes with a camera view limited to the QR format, decrypts the scanned text into a
 * user id, checks that id with a server lookup, and then shows that user's card. handleResult
 * decrypts the code and hands the result to lookupUser, which rejects a null id or the user's own
 * id and shows a spinner. A successful lookup stores scannedUserId and asks the vCard loader for
 * the contact, and the subscription made in onStart draws the card with an add or a chat button
 * depending on roster membership. addFriend and openChat both read scannedUserId, so they only
 * work after a lookup has succeeded. The camera runs from onResume to onPause, and both
 * subscriptions run from onStart to onStop.
 */
package com.cylevel.youchat.chat.add_contact;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.api.http.ChatApiService;
import com.cylevel.youchat.api.http.ResponseCallback;
import com.cylevel.youchat.base.BaseActivity;
import com.cylevel.youchat.callback.subscription.SubscriptionRequest;
import com.cylevel.youchat.chat.MainChatActivity;
import com.cylevel.youchat.messages.paging.WorkerProvider;
import com.cylevel.youchat.messenger.domain.workers.ContactSetItem;
import com.cylevel.youchat.messenger.domain.workers.PipelineScheduler;
import com.cylevel.youchat.messenger.domain.workers.PresenceItem;
import com.cylevel.youchat.util.CryptUtil;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.PermissionGrantDispatcher;
import com.cylevel.youchat.util.PermissionHelper;
import com.cylevel.youchat.vcard2.VCardLoader;
import com.cylevel.youchat.vcard2.VCardLoaderFactory;
import com.cylevel.youchat.vcard2.model.Contact;
import com.cylevel.youchat.roster.manager.RosterHolder;
import com.cylevel.youchat.roster.RosterChange;

import io.reactivex.disposables.Disposable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.jivesoftware.smack.packet.Presence;

/**
 * Screen that scans a QR code, decrypts it to a user id, looks that user up on the server and then
 * shows a card with an add button or a chat button. The scanner delivers each result through
 * handleResult(...) below.
 */
public class QRScanMember extends BaseActivity implements me.dm7.barcodescanner.zxing.ZXingScannerView.ResultHandler
{
    private View errorContainer;
    private TextView errorText;
    private CardView contactContainer;
    private TextView userNickname;
    private ProgressBar progress;
    private ImageView userAvatar;
    private ProgressBar addProgress;
    private me.dm7.barcodescanner.zxing.ZXingScannerView scanner;
    private ImageButton addFriendButton;
    private ImageButton chatUserButton;
    /**
     * Renders each contact that contactRepository emits; created in onStart and disposed in
     * onStop.
     */
    private Disposable contactSubscription;
    /**
     * Listens for the scanned user to appear in the roster after addFriend; replaced on each
     * addFriend call and disposed in onStop.
     */
    private Disposable addFriendSubscription;

    /**
     * Holds the id returned by the server lookup, not the decrypted text itself; it stays null
     * until a lookup succeeds.
     */
    private String scannedUserId;
    /**
     * Created in onCreate; request() only starts loading, and the result arrives through
     * observe(), which onStart subscribes to.
     */
    private VCardLoader contactRepository;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scan_member);
        // The scanner is built in code and given one format, so barcodes other than QR codes are
        // not reported.
        scanner = new me.dm7.barcodescanner.zxing.ZXingScannerView(this);
        ArrayList<com.google.zxing.BarcodeFormat> formats = new ArrayList<>();
        formats.add(com.google.zxing.BarcodeFormat.QR_CODE);
        scanner.setFormats(formats);
        ViewGroup scannerContainer = findViewById(R.id.qr_scan_container);
        scannerContainer.addView(scanner);
        progress = findViewById(R.id.progress);
        contactContainer = findViewById(R.id.contact_container);
        userAvatar = findViewById(R.id.user_avatar);
        userNickname = findViewById(R.id.user_nickname);
        addProgress = findViewById(R.id.add_progress);
        chatUserButton = findViewById(R.id.chat_user);
        chatUserButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openChat();
            }
        });
        addFriendButton = findViewById(R.id.add_friend);
        addFriendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                addFriend();
            }
        });
        errorContainer = findViewById(R.id.error_container);
        errorText = findViewById(R.id.error_text);
        findViewById(R.id.try_again).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Once the scanner has delivered a result it stops reporting codes until
                // resumeCameraPreview is called, so this is what allows a second scan.
                hideErrorView();
                scanner.resumeCameraPreview(QRScanMember.this);
            }
        });
        contactRepository = VCardLoaderFactory.create();
        // Both onGranted and onDenied are empty, so the grant or denial is handled in
        // onRequestPermissionsResult below.
        PermissionHelper.requestCameraPermission(this, new PermissionHelper.PermissionCallback()
        {
            @Override
            public void onGranted()
            {

            }

            @Override
            public void onRequestResult(int[] grantResults)
            {
                PermissionGrantDispatcher.handleRequestResult(this, grantResults);
            }

            @Override
            public void onDenied()
            {

            }
        });
    }

    @Override
    public void onPause()
    {
        // Stopping the camera and collapsing every panel means the screen shows a fresh scanner
        // view, not a stale card or error, when the user returns.
        super.onPause();
        scanner.stopCamera();
        setContactVisible(false);
        hideErrorView();
        showProgress(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only request code 12 with at least one result is handled here; every other request, and
        // an empty result array, goes to the base class.
        if(requestCode != 12 || grantResults.length <= 0) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                scanner.resumeCameraPreview(this);
            }
            else
            {
                // Without the camera the screen has nothing to show, so a denial closes it after
                // the toast.
                Toast.makeText(this,
                        R.string.error_could_not_open_camera_permission_denied,
                        Toast.LENGTH_SHORT)
                        .show();
                finish();
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The handler is set again on every resume, before the scanner is started with startCamera().
        scanner.setResultHandler(this);
        scanner.startCamera();
    }

    @Override
    public void handleResult(com.google.zxing.Result rawResult)
    {
        // Stays null if decryption throws, and lookupUser then reports an invalid code.
        String user = null;

        try
        {
            user = new CryptUtil().decrypt(rawResult.getText(), "QR_CODE_KEY_PLACEHOLDER", "QR_CODE_IV_PLACEHOLDER");
        } catch(NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException |
                IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException |
                NoSuchAlgorithmException | IllegalArgumentException e)
        {
            // A code that cannot be decrypted is reported as invalid by lookupUser.
        }

        lookupUser(user);
    }

    private void addFriend()
    {
        // Open the chat once the scanned user shows up in the roster.
        if(addFriendSubscription != null && !addFriendSubscription.isDisposed())
            addFriendSubscription.dispose();
        // The listener is attached before any request is queued, so a roster change caused by
        // these requests cannot arrive before it exists.
        addFriendSubscription = RosterHolder.getRoster().changeStream()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<RosterChange>()
                {
                    @Override
                    public void accept(RosterChange rosterChange)
                    {
                        // Changes with no contact, or for a user other than the scanned one, are
                        // skipped and the listener stays active.
                        if(rosterChange.getContact() == null || !rosterChange.getContact().getUser().equals(scannedUserId))
                            return;
                        App.getCacheManager().trackAddContactQr();
                        setAddButtonLoading(false);
                        openChat();

                        // Disposing after the first match opens the chat only once for this add.
                        if(addFriendSubscription != null && !addFriendSubscription.isDisposed())
                            addFriendSubscription.dispose();
                    }
                });
        // The queue gets a contact set and a subscribe presence, then a subscribed presence only
        // if a pending request from this user is found, and then a second contact set.
        ContactSetItem addRequest = ContactSetItem.create(scannedUserId, null);
        WorkerProvider.getMessageWorker().enqueue(addRequest);

        PresenceItem presenceRequest = PresenceItem.create(scannedUserId, Presence.Type.subscribe);
        WorkerProvider.getMessageWorker().enqueue(presenceRequest);

        SubscriptionRequest subscriptionRequest = ServiceLocator.getSyncManager()
                .findSubscription(scannedUserId);
        PipelineScheduler pipeline = WorkerProvider.getMessageWorker();
        ContactSetItem contactSetItem = ContactSetItem.create(scannedUserId, null);
        if(subscriptionRequest != null)
        {
            pipeline.enqueue(PresenceItem.create(scannedUserId,
                    Presence.Type.subscribed));
        }
        pipeline.enqueue(contactSetItem);
    }

    private void hideErrorView()
    {
        errorContainer.setVisibility(View.GONE);
    }

    private void openChat()
    {
        // Passes whatever resolveJid returns for the scanned id to the chat screen, then closes
        // this screen.
        String phoneNumber = ServiceLocator.getChatService().resolveJid(scannedUserId);
        startActivity(MainChatActivity.createChatIdIntent(App.getAppContext(), phoneNumber));
        supportFinishAfterTransition();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        contactSubscription = contactRepository.observe()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Contact>()
                {
                    @Override
                    public void accept(Contact contact)
                    {
                        // A user already in the roster gets the chat button and the add button is
                        // hidden; otherwise the reverse.
                        boolean isFriend = RosterHolder.getRoster()
                                .getContact(contact.getUserId()) != null;
                        if(isFriend)
                        {
                            addFriendButton.setVisibility(View.GONE);
                            chatUserButton.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            addFriendButton.setVisibility(View.VISIBLE);
                            chatUserButton.setVisibility(View.GONE);
                        }
                        userNickname.setText(contact.getNickname());
                        setContactVisible(true);

                        File avatarFile = new File(contact.getAvatarPath());

                        // A missing file leaves the placeholder avatar and ends the handler, since
                        // the card and buttons are already set.
                        if(!avatarFile.exists())
                        {
                            userAvatar.setImageResource(R.drawable.ic_contact_placeholder_avatar);
                            return;
                        }

                        com.bumptech.glide.BitmapRequestBuilder loader = Glide.with(userAvatar.getContext())
                                .load(avatarFile)
                                .asBitmap();
                        loader.dontAnimate();
                        // The signature includes the file's last-modified time, so Glide's cache
                        // key changes when the avatar file is rewritten and the new image is
                        // loaded.
                        loader.signature(new com.bumptech.glide.signature.MediaStoreSignature("jpg",
                                avatarFile.lastModified(),
                                1));
                        loader.into(userAvatar);
                    }
                });
    }

    @Override
    protected void onStop()
    {
        // Disposing the add listener here means a roster change that arrives while the screen is
        // stopped no longer opens the chat.
        if(contactSubscription != null && !contactSubscription.isDisposed())
            contactSubscription.dispose();
        if(addFriendSubscription != null && !addFriendSubscription.isDisposed())
            addFriendSubscription.dispose();
        super.onStop();
    }

    private void loadContact(String userId)
    {
        contactRepository.request(userId);
    }

    private void lookupUser(String userId)
    {
        // A null id means decryption failed in handleResult.
        if(userId == null)
        {
            showError(getString(R.string.qrscan_activity_invalid_qr_code));
            return;
        }

        AppPreferences preferences = AppPreferences.getInstance();
        String currentUserId = preferences.getMemberId();
        // Compared with the signed-in member id, so scanning one's own code gives an error and no
        // request is sent.
        if(currentUserId.equals(userId))
        {
            showError(getString(R.string.error_cannot_search_yourself));
            return;
        }
        showProgress(true);
        final ChatApiService apiService = new ChatApiService();
        // Both callbacks wrap their view work in runOnUiThread, so they may be called off the main
        // thread.
        ChatApiService.FindMemberRequest request = apiService.new FindMemberRequest(userId,
                new ResponseCallback<String>()
        {
            @Override
            public void onError(final ApiError error)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Uses the error's own message when it has one, and the generic error text
                        // otherwise.
                        showError(getString(error.getMessageResourceId() != ApiError.NO_MESSAGE
                                ? error.getMessageResourceId() : R.string.error_generic));
                    }
                });
            }

            @Override
            public void onSuccess(String userId)
            {
                // The id from the server's reply is stored before the contact load, which
                // addFriend and openChat depend on.
                scannedUserId = userId;
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showProgress(false);
                    }
                });
                // Called from the callback thread; the card is drawn later on the main thread by
                // the onStart subscription.
                loadContact(userId);
            }
        });

        request.execute();
    }

    private void showProgress(boolean show)
    {
        // Showing the spinner also hides the card and the error panel; hiding it touches only the
        // spinner.
        if(show)
        {
            progress.setVisibility(View.VISIBLE);
            setContactVisible(false);
            hideErrorView();
        }
        else
            progress.setVisibility(View.GONE);
    }

    private void showError(String text)
    {
        showProgress(false);
        // Passing null hides the error panel instead of showing an empty one.
        if(text != null)
        {
            errorContainer.setVisibility(View.VISIBLE);
            errorText.setText(text);
        }
        else
            hideErrorView();
    }

    private void setAddButtonLoading(boolean addLoading)
    {
        // The add button and its spinner swap places, so exactly one of them is visible.
        if(addLoading)
        {
            addFriendButton.setVisibility(View.GONE);
            addProgress.setVisibility(View.VISIBLE);
        }
        else
        {
            addFriendButton.setVisibility(View.VISIBLE);
            addProgress.setVisibility(View.GONE);
        }
    }

    private void setContactVisible(boolean show)
    {
        // Clears the error first, so the card and the error panel are never shown together.
        hideErrorView();
        contactContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}

/*
 * Requests camera permission when the screen is created, then runs the QR scanner between onResume
 * and onPause. Each decoded code reaches handleResult, which decrypts it, accepts it only if it is
 * a bare jid, shows a card with the room's localpart and asks the vCard loader for the room. The
 * subscription opened in onStart replaces that title when the room's vCard arrives. join enters
 * the room on the same single-thread executor and returns the jid. scannedRoomJid is the shared
 * state: it is written on the main thread and read by the vCard filter and by join.
 */
package com.cylevel.youchat.muc.view;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cylevel.youchat.R;
import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.base.BaseActivity;
import com.cylevel.youchat.muc.MucPublishException;
import com.cylevel.youchat.muc.MucRoomFactory;
import com.cylevel.youchat.util.CryptUtil;
import com.cylevel.youchat.util.PermissionGrantDispatcher;
import com.cylevel.youchat.util.PermissionHelper;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.vcard2.VCardLoader;
import com.cylevel.youchat.vcard2.VCardLoaderFactory;
import com.cylevel.youchat.vcard2.model.Contact;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import org.jxmpp.util.XmppStringUtils;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Joins a public group from its QR code. The code carries the room jid encrypted the way the group
 * info screen writes it; the scanned room is shown with its name and, on "join", entered on the
 * server. The result carries the room jid under extra.open_chat.id, which the chat list opens.
 */
public class ScanMucQRActivity extends BaseActivity implements me.dm7.barcodescanner.zxing.ZXingScannerView.ResultHandler {

    private me.dm7.barcodescanner.zxing.ZXingScannerView scanner;
    private ProgressBar progress;
    private CardView roomContainer;
    private TextView roomName;
    private Button joinButton;
    private View errorContainer;
    private TextView errorText;
    private VCardLoader roomLoader;
    private Disposable roomSubscription;
    /**
     * One background thread, so the vCard request and the join run one at a time in the order they
     * were submitted. onDestroy shuts it down.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Set only after a code decrypts to a bare jid. Until then it stays null and join has no room
     * to enter.
     */
    private String scannedRoomJid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_muc_qr);
        scanner = new me.dm7.barcodescanner.zxing.ZXingScannerView(this);
        ArrayList<com.google.zxing.BarcodeFormat> formats = new ArrayList<>();
        formats.add(com.google.zxing.BarcodeFormat.QR_CODE);
        // Limits decoding to QR codes, so other barcode formats are ignored.
        scanner.setFormats(formats);
        ViewGroup scannerContainer = findViewById(R.id.qr_scan_container);
        scannerContainer.addView(scanner);
        progress = findViewById(R.id.progress);
        roomContainer = findViewById(R.id.muc_container);
        roomName = findViewById(R.id.muc_name);
        joinButton = findViewById(R.id.muc_join);
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                join();
            }
        });
        errorContainer = findViewById(R.id.error_container);
        errorText = findViewById(R.id.error_text);
        findViewById(R.id.try_again).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the error and resumes the preview so the scanner can deliver the next
                // code.
                errorContainer.setVisibility(View.GONE);
                scanner.resumeCameraPreview(ScanMucQRActivity.this);
            }
        });
        // The same loader both takes the request made in handleResult and emits the vCards
        // observed in onStart.
        roomLoader = VCardLoaderFactory.create();
        PermissionHelper.requestCameraPermission(this, new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted() {
            }

            @Override
            public void onRequestResult(int[] grantResults) {
                PermissionGrantDispatcher.handleRequestResult(this, grantResults);
            }

            @Override
            public void onDenied() {
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes, or an empty result (an interrupted request), are left to the base
        // class.
        if (requestCode != 12 || grantResults.length <= 0) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Once permission is granted, restarts the preview so scanning begins without leaving
            // the screen.
            scanner.resumeCameraPreview(this);
        } else {
            // Without the camera the screen cannot scan anything, so it closes.
            Toast.makeText(this, R.string.error_could_not_open_camera_permission_denied, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is set before the camera starts so every decoded code reaches handleResult.
        // stopCamera in onPause releases the camera again.
        scanner.setResultHandler(this);
        scanner.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        scanner.stopCamera();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The room's card names the group once its vCard arrives.
        roomSubscription = roomLoader.observe()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Contact>() {
                    @Override
                    public void accept(Contact contact) {
                        // Contacts other than the scanned room are ignored. An empty name keeps
                        // the localpart that handleResult put on the card.
                        if (contact.getJid().equals(scannedRoomJid) && !StringUtils.isEmpty(contact.getName())) {
                            roomName.setText(contact.getName());
                        }
                    }
                });
    }

    @Override
    protected void onStop() {
        // Disposing on stop ends updates to the card while the screen is hidden. onStart
        // subscribes again when it returns.
        if (roomSubscription != null && !roomSubscription.isDisposed()) {
            roomSubscription.dispose();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        ((ExecutorService) executor).shutdown();
        super.onDestroy();
    }

    @Override
    public void handleResult(com.google.zxing.Result rawResult) {
        // Stays null when decryption throws, which the check below treats as an invalid code.
        String roomJid = null;
        try {
            roomJid = new CryptUtil().decrypt(rawResult.getText(), "YOUR_QR_CODE_KEY", "YOUR_QR_CODE_IV");
        } catch (Exception e) {
            // A code that cannot be decrypted is not a group code.
        }
        if (roomJid == null || !XmppStringUtils.isBareJid(roomJid)) {
            showError(getString(R.string.muc_scan_invalid_qr_code));
            return;
        }
        // Stored before the card appears, so the vCard filter and join both work with this room.
        scannedRoomJid = roomJid;
        errorContainer.setVisibility(View.GONE);
        roomName.setText(XmppStringUtils.parseLocalpart(roomJid));
        roomContainer.setVisibility(View.VISIBLE);
        // The vCard is requested off the main thread. Its answer comes back through the
        // subscription opened in onStart.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                roomLoader.request(scannedRoomJid);
            }
        });
    }

    /**
     * Enters the room on the server off the main thread; the chat list opens it from the result.
     */
    private void join() {
        // Captures the jid at tap time, so the background task works on the room the card showed
        // when the user tapped.
        final String roomJid = scannedRoomJid;
        // Disabling the button keeps a second join from being queued while the first one runs.
        joinButton.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The join blocks the executor thread. Only after it returns is the result set
                    // on the main thread.
                    new MucRoomFactory().createRoom(roomJid).join();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent result = new Intent();
                            // Returns the full room jid, unlike the group creation screen, which
                            // returns only the localpart.
                            result.putExtra("extra.open_chat.id", roomJid);
                            setResult(RESULT_OK, result);
                            finish();
                        }
                    });
                } catch (final MucPublishException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Re-enables the button for another attempt. showError hides the
                            // progress bar and the card.
                            joinButton.setEnabled(true);
                            int message = R.string.error_generic;
                            // Uses the cause's message only when the cause is an ApiError that
                            // carries one. Every other failure shows the generic error.
                            if (e.getCause() instanceof ApiError
                                    && ((ApiError) e.getCause()).getMessageResourceId() != ApiError.NO_MESSAGE) {
                                message = ((ApiError) e.getCause()).getMessageResourceId();
                            }
                            showError(getString(message));
                        }
                    });
                }
            }
        });
    }

    /**
     * The error panel replaces both the progress bar and the room card. The try-again button
     * restores scanning.
     */
    private void showError(String text) {
        progress.setVisibility(View.GONE);
        roomContainer.setVisibility(View.GONE);
        errorText.setText(text);
        errorContainer.setVisibility(View.VISIBLE);
    }
}

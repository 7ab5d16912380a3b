/*
 * Runs the step that confirms a registration. The user enters a four-character code, which is sent
 * to the server. Once the server accepts it, the app logs in with the stored registration password
 * and moves on to profile setup. A single confirmationCode field holds the real text; a
 * TextWatcher copies it into four digit boxes and submits as soon as four characters are present.
 * The code can also arrive through an intent data URI. Errors appear in a Snackbar that either
 * lets the user retry or leads back to the welcome screen. A 60-second timer controls when the
 * registration request can be sent again.
 */
package com.cylevel.youchat.setup;

import android.app.Activity;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.util.Strings;
import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.ServiceLocator;
import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.api.http.AccountRequests;
import com.cylevel.youchat.api.http.LoginType;
import com.cylevel.youchat.api.http.ResponseCallback;
import com.cylevel.youchat.callback.SessionReset;
import com.cylevel.youchat.chat.usecase.ChatUseCaseFactory;
import com.cylevel.youchat.domain.Result;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.KeyboardUtils;
import com.cylevel.youchat.util.ProgressBarUtils;
import com.cylevel.youchat.util.StartupRouter;
import com.cylevel.youchat.util.StringUtils;

import java.util.Date;
import java.util.HashMap;

public class ConfirmationActivity extends AppCompatActivity {

    private static final String TAG = ConfirmationActivity.class.getSimpleName();

    /**
     * Holds the whole entered code; the four digit boxes only show its characters and are
     * rewritten by the watcher.
     */
    private EditText confirmationCode;

    private ProgressBar progressBar;
    private AppCompatButton resendButton;
    private AppCompatButton changeDataButton;
    private EditText editTextDigit1;
    private EditText editTextDigit2;
    private EditText editTextDigit3;
    private EditText editTextDigit4;

    /**
     * isLoading and sendEnabled are read only by onPrepareOptionsMenu to decide whether the send
     * action shows. sendEnabled starts false and is set only in showError.
     */
    private boolean isLoading;
    private boolean sendEnabled;

    /**
     * Runs the referral use case once. The observer is bound to this activity's lifecycle and
     * removes itself on the first non-null result.
     */
    private void observeStatusOnce() {
        ChatUseCaseFactory chatUseCaseFactory = new ChatUseCaseFactory();
        LiveData<Result<Boolean>> request = chatUseCaseFactory.createReferralUseCase().executeLiveData(null);
        request.observe(ConfirmationActivity.this, new Observer<Result<Boolean>>() {
            @Override
            public void onChanged(Result<Boolean> booleanResult) {
                if (booleanResult == null) {
                    return;
                }
                request.removeObserver(this);

                booleanResult.isSuccess();
            }
        });
    }

    /**
     * True only when an active network exists and reports itself connected. showError uses this to
     * treat a failure as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();

        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Complete means exactly four characters after trimming, so " 1234 " counts.
     */
    private boolean isCodeComplete() {
        return getEnteredCode().length() == 4;
    }

    private String getEnteredCode() {
        return confirmationCode.getText().toString().trim();
    }

    /**
     * Disables resend for 60 s and relabels the button each second with the seconds left (59000 ms
     * shows 59). It then re-enables the button with its normal label. Each call starts a separate
     * timer.
     */
    private void startResendCountdown() {
        resendButton.setEnabled(false);

        new CountDownTimer(60000, 1000) {
                public void onTick(long millisUntilFinished) {
                    resendButton.setText(getString(R.string.confirm_activity_action_resend_in_30, millisUntilFinished / 1000));
                }
                public void onFinish() {
                    resendButton.setEnabled(true);

                    resendButton.setText(R.string.confirm_activity_action_resend);
                }
            }.start();
    }

    private void showToast(final int message, final int duration) {
        // Shows nothing unless this window has focus.
        if( hasWindowFocus()){
            Toast.makeText(App.getAppContext(), message, duration).show();
        }
    }

    /**
     * Repeats the registration request with the phone, email, password and referrer values saved
     * in AppPreferences. The outcome is reported only by toast.
     */
    private void resendCode() {

        final AppPreferences appPreferences = AppPreferences.getInstance();
        final String phoneNumber = appPreferences.getPhoneNumber();
        final String email = appPreferences.getRegisterEmail();
        final String password = appPreferences.getRegisterPassword();
        final String referrerId = appPreferences.getRegisterReferrerId();
        final String UTMCode = AppPreferences.getInstance().getRegisterReferrerIdFromUrl();

        final AccountRequests sender = new AccountRequests();
        sender.new RegisterRequest(phoneNumber, email, password, referrerId, UTMCode,
                new ResponseCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        // Callbacks move to the UI thread before touching any view.
                        runOnUiThread(() -> showToast(R.string.confirm_activity_notice_resent_text, Toast.LENGTH_SHORT));
                    }

                    @Override
                    public void onError(final ApiError error) {
                        runOnUiThread(() -> {
                            showToast(error.getMessageResourceId(), Toast.LENGTH_SHORT);
                        });
                    }
                })
                .execute();
    }

    /**
     * Locks every input and shows progress before the request. The retry branch of showError
     * unlocks them again; success leads on to login.
     */
    private void submitCode() {
        setInputsEnabled(false);
        setLoading(true);

        final String confirmationCode = getEnteredCode().trim();

        final AppPreferences appPreferences = AppPreferences.getInstance();
        // Read now because completeRegistration needs the password to log in once the code is
        // accepted.
        final String password = appPreferences.getRegisterPassword();
        final AccountRequests sender = ServiceLocator.getHttpRequestSender();
        sender.new ConfirmCodeRequest(confirmationCode,
                appPreferences.getPhoneNumber(),
                appPreferences.getRegisterEmail(),
                new ResponseCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                            // These writes run in the callback itself, not on the UI thread.
                            // Clearing the pending flag means a later onCreate finishes this
                            // screen at once.
                            AppPreferences appPreferences = AppPreferences.getInstance();
                            appPreferences.setRegisterDate(new Date());
                            appPreferences.setDevicePendingConfirmation(false);
                            appPreferences.saveAll();
                        // The success body is used as the member id for the login.
                        completeRegistration(result, password);
                    }

                    @Override
                    public void onError(final ApiError error) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                showError(error);
                            }
                        });
                    }
                })
                .execute();
    }

    /**
     * Logs in with the member id returned by the confirmation. LoginType.of picks the login type
     * from the id, and that same type is saved with the session. On success, on the UI thread, the
     * device is marked registered, the session is stored, referral values are kept when present,
     * and the flow moves to profile setup.
     */
    private void completeRegistration(String memberId, String password) {
        setLoading(true);

         final Activity activity = this;
         final AccountRequests sender  = new AccountRequests();
         final LoginType loginType = LoginType.of(memberId);
        try {
            sender.new LoginRequest(memberId,
                    loginType,
                    password,
                    new ResponseCallback<HashMap<String, String>>() {
                        @Override
                        public void onSuccess(HashMap<String, String> result) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setLoading(false);

                                    final AppPreferences appPreferences = AppPreferences.getInstance();
                                    appPreferences.setDeviceRegistered(true);
                                    appPreferences.saveAll();

                                    final String firebaseToken = result.get("accessToken");
                                    final String agoraId = result.get("memberId");

                                    // The response's memberId goes in as both of the first two
                                    // arguments, with accessToken as the token.
                                    SessionReset.saveLogin(agoraId, agoraId, result.get("email"), result.get("phoneNumber"), firebaseToken, loginType);

                                    final String referrerLink = result.get("link");
                                    if (!StringUtils.isEmpty(referrerLink)) {
                                        appPreferences.setReferrerLink(referrerLink);
                                    }

                                    final String referrerId = result.get("ref");
                                    if (!StringUtils.isEmpty(referrerId)) {
                                        appPreferences.setReferrerCode(referrerId);
                                    }

                                    // If either referral value is missing, the referral use case
                                    // is run.
                                    if (StringUtils.isEmpty(referrerLink) || StringUtils.isEmpty(referrerId)) {
                                        observeStatusOnce();
                                    }

                                    // Profile setup opens before this screen finishes, so the
                                    // screen is not left on the back stack.
                                    StartupRouter.openProfileSetup(activity);
                                    activity.finish();
                                }
                            });
                        }
                        @Override
                        public void onError(final ApiError error) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    showError(error);
                                }
                            });
                        }
                    }).execute();
        } catch (SecurityException e) {
            // Only a SecurityException whose cause is an ApiError reaches the user; other causes
            // are dropped.
            runOnUiThread(() -> {
                if (e.getCause() instanceof ApiError) {
                    showError((ApiError) e.getCause());
                }
            });
        }
    }

    /**
     * Clearing the hidden field fires the watcher, which empties the boxes and enables only the
     * first one. The direct clears of the boxes repeat that.
     */
    private void clearFields() {
        confirmationCode.setText("");
        editTextDigit1.setText("");
        editTextDigit2.setText("");
        editTextDigit3.setText("");
        editTextDigit4.setText("");
        confirmationCode.requestFocus();
    }

    /**
     * There are two outcomes. When offline (the offline message, or no connection), the send
     * action is re-enabled and the text turns yellow. The inputs stay locked, so retry goes
     * through the menu. Otherwise send is hidden and the server message shows in red. The error id
     * then chooses between a close action that ends the flow and clearing the fields for another
     * attempt.
     */
    private void showError(ApiError error) {
        setLoading(false);

        final Snackbar snackbar = Snackbar.make(findViewById(R.id.coordinatorLayout), R.string.register_failed, Snackbar.LENGTH_LONG);

        final View snackView = snackbar.getView();
        final TextView snackTextView = (TextView) snackView.findViewById(R.id.snackbar_text);

        if (error.getMessageResourceId() == R.string.message_internet_connection_offline || !isNetworkAvailable()) {
            setSendEnabled(true);

            snackbar.setText(R.string.confirm_activity_register_no_internet);
            snackTextView.setTextColor(Color.YELLOW);

        } else {

            setSendEnabled(false);

            snackbar.setText(error.getMessageResourceId());

            snackTextView.setTextColor(Color.RED);

            final int errorResourceId = error.getMessageResourceId();
            switch (errorResourceId) {
                case R.string.error_phone_number_already_taken:
                case R.string.error_conflict:
                case R.string.error_invalid_referrer_id:
                case R.string.error_email_already_taken:
                case R.string.error_invalid_phone_number:
                case R.string.error_invalid_request:
                case R.string.error_malformed_adx_api_request:
                case R.string.error_adx_internal_server:
                case R.string.error_login_invalid_member_id_or_password:
                case R.string.error_not_found:
                case R.string.error_missing_email_and_phone:
                case R.string.error_missing_confirmation_code:
                case R.string.validation_email_invalid:
                    // These errors end the flow: the Snackbar stays until the user closes it, and
                    // its close action drops the pending flag, finishes, and opens the welcome
                    // screen.
                    snackbar.setAction(R.string.confirm_activity_snack_text_close, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final AppPreferences appPreferences = AppPreferences.getInstance();
                            appPreferences.setDevicePendingConfirmation(false);
                            appPreferences.saveAll();
                            finish();
                            StartupRouter.openWelcome(ConfirmationActivity.this);
                        }
                    });
                    snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
                    break;

                default: // Allow trying again
                    // After clearing, boxes two to four are disabled again, because
                    // setInputsEnabled turned them all on. This matches the watcher's state for
                    // empty input.
                    setInputsEnabled(true);
                    clearFields();

                    editTextDigit2.setEnabled(false);
                    editTextDigit3.setEnabled(false);
                    editTextDigit4.setEnabled(false);
                    snackbar.setDuration(Snackbar.LENGTH_LONG);
                    break;
            }
        }

        snackbar.show();
    }

    /**
     * Reads a code from the intent's data URI, using only a last path segment of exactly four
     * characters; a segment of 1234 fills the boxes with 1, 2, 3 and 4. Setting confirmationCode
     * last fires the watcher, which submits at once. Returns true only when a code was filled; any
     * exception is logged and gives false.
     */
    private boolean handleDeepLink(final Intent intent) {
        if (intent == null) {
            return false;
        }

        final String dataString = intent.getDataString();
        if (!TextUtils.isEmpty(dataString)) {
            try {
                final Uri uri = Uri.parse(dataString);
                final String confirmationPath = uri.getLastPathSegment();
                if (!TextUtils.isEmpty(confirmationPath) && confirmationPath.length() == 4) {
                    editTextDigit1.setText("" + confirmationPath.charAt(0));
                    editTextDigit2.setText("" + confirmationPath.charAt(1));
                    editTextDigit3.setText("" + confirmationPath.charAt(2));
                    editTextDigit4.setText("" + confirmationPath.charAt(3));
                    confirmationCode.setText(confirmationPath);

                    KeyboardUtils.updateKeyboard(ConfirmationActivity.this);
                    return true;
                }
            } catch (Exception e) {
                Log.e(TAG, "Error", e);
            }
        }
        return false;
    }
    /**
     * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing RegisterActivity forward instead of
     * stacking a new one.
     */
    private void openRegisterScreen(){
        Intent intent = new Intent(getBaseContext(), RegisterActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final AppPreferences appPreferences = AppPreferences.getInstance();
        final boolean pendingRegistration = appPreferences.isDevicePendingConfirmation();
        // Without a pending confirmation there is nothing to confirm, so the screen closes before
        // any layout is set.
        if (!pendingRegistration) {
            finish();
            return;
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.fragment_register_confirm);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        confirmationCode = (EditText) findViewById(R.id.confirmationCode);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        resendButton = (AppCompatButton) findViewById(R.id.resend_button);

        // The resend button is locked for the first 60 seconds of every visit.
        startResendCountdown();

        changeDataButton = (AppCompatButton) findViewById(R.id.change_data_button);
        // Labels the button for changing the phone when a non-blank phone number is stored, and
        // for changing the email otherwise.
        changeDataButton.setText(!Strings.isEmptyOrWhitespace(appPreferences.getPhoneNumber()) ?
            R.string.confirm_activity_action_change_phone :
                R.string.confirm_activity_action_change_email);

        editTextDigit1 = (EditText) findViewById(R.id.editTextDigit1);
        editTextDigit2 = (EditText) findViewById(R.id.editTextDigit2);
        editTextDigit3 = (EditText) findViewById(R.id.editTextDigit3);
        editTextDigit4 = (EditText) findViewById(R.id.editTextDigit4);
        // Only the first box starts enabled, which matches the watcher's state for an empty code.
        editTextDigit2.setEnabled(false);
        editTextDigit3.setEnabled(false);
        editTextDigit4.setEnabled(false);

        // findViewById returns the same views assigned to the fields above, so the array and the
        // fields point at the same boxes.
        final EditText[] digits = {(EditText) findViewById(R.id.editTextDigit1),
                (EditText) findViewById(R.id.editTextDigit2),
                (EditText) findViewById(R.id.editTextDigit3),
                (EditText) findViewById(R.id.editTextDigit4)};

        final TextWatcher digitTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                final int charEntered = s.length();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(final Editable s) {
                final String text = getEnteredCode();
                // Box i shows character i while the code is longer than i. The box at the index
                // equal to the length is blanked and enabled as the next one to fill, and later
                // boxes are disabled. For "12", boxes one and two show 1 and 2, box three is empty
                // and enabled, and box four is disabled.
                for (int i = 0; i < digits.length; i++) {
                    final EditText edit = digits[i];
                    String digit = "";
                    if (text.length() > i) {
                        digit = text.substring(i, i + 1);
                        edit.setText(digit);
                        edit.setEnabled(true);
                    } else {
                        if (text.length() == i) {
                            edit.setText(digit);
                            edit.setEnabled(true);
                        } else {
                            edit.setEnabled(false);
                        }
                    }
                }

                // Submission happens on the fourth character, so no button press is needed.
                if (isCodeComplete()) {
                    submitCode();
                }
            }
        };

        confirmationCode.addTextChangedListener(digitTextWatcher);
        ProgressBarUtils.tintProgressBar(progressBar);

        // When no deep-link code was filled, the keyboard for the hidden field is shown after a
        // 100 ms delay on this thread's handler.
        if (!handleDeepLink(getIntent())) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    KeyboardUtils.updateKeyboard(confirmationCode);
                }
            }, 100);
        }

        changeDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRegisterScreen();
            }
        });
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The countdown restarts first, which locks the button before the request goes out
                // and keeps it locked for 60 s.
                startResendCountdown();
                resendCode();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_confirmation, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * An intent delivered to the running screen is checked for a code after 500 ms on the main
     * looper.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                handleDeepLink(intent);
            }
        }, 500);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
            // Up closes this screen and moves the register screen to the front.
            case android.R.id.home:
                this.finish();
                openRegisterScreen();
                return true;

            case R.id.action_send:
                // The menu send submits whatever is entered, without the four-character check the
                // watcher applies.
                submitCode();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Send is visible only after showError has enabled it and while no request is loading.
        menu.findItem(R.id.action_send).setVisible(sendEnabled && !isLoading);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Invalidating the menu makes onPrepareOptionsMenu run again with the new flag. The null check
     * covers a call made before progressBar is looked up.
     */
    private void setLoading(final boolean isLoading) {
        this.isLoading = isLoading;

        invalidateOptionsMenu();

        if (null  == progressBar) {
            return;
        }
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * Switches the hidden field and all four boxes together. The retry branch of showError
     * disables boxes two to four again afterwards.
     */
    private void setInputsEnabled(final boolean enabled) {
        confirmationCode.setEnabled(enabled);
        editTextDigit1.setEnabled(enabled);
        editTextDigit2.setEnabled(enabled);
        editTextDigit3.setEnabled(enabled);
        editTextDigit4.setEnabled(enabled);
    }

    private void setSendEnabled(final boolean enabled) {
        sendEnabled = enabled;

        invalidateOptionsMenu();
    }
}

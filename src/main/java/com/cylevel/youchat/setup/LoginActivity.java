/*
 * Drives the sign-in screen. The user picks member id/email or phone mode, enters a password, and
 * a login request goes out. Its reply decides whether the app moves to device confirmation,
 * profile setup or chat. Text watchers clear field errors as the user types, validateInputs gates
 * each login request, and setLoading locks the form while a request is in flight. Request
 * callbacks post their work to the UI thread and check isDestroyed before touching views or
 * starting screens. A forgot-password dialog sends a reset by email or phone, and a permission
 * flow pre-fills the country code.
 */
package com.cylevel.youchat.setup;

import android.annotation.SuppressLint;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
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
import com.cylevel.youchat.stepclub.StepClubDependencies;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.DeviceUtils;
import com.cylevel.youchat.util.InputValidator;
import com.cylevel.youchat.util.KeyboardUtils;
import com.cylevel.youchat.util.PermissionGrantDispatcher;
import com.cylevel.youchat.util.PermissionHelper;
import com.cylevel.youchat.util.PhoneUtil;
import com.cylevel.youchat.util.StartupRouter;
import com.cylevel.youchat.util.StringUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Holds references to every form view. They are bound in onCreate, so the instance methods rely on
 * onCreate having run first.
 */
public class LoginActivity extends AppCompatActivity {
    private EditText memberIdEmailEditText;
    private EditText countryCodeEditText;
    private EditText phoneNumberEditText;
    private EditText passwordEditText;
    private Button loginButton;
    private Button forgotPasswordButton;
    private Button registerButton;
    /**
     * Shows either memberIdEmailLayout or phoneView; setupFields and onRadioButtonClicked keep it
     * in step with the radio buttons.
     */
    private ViewFlipper viewFlipper;
    private TextInputLayout memberIdEmailLayout;
    private TextInputLayout countryCodeLayout;
    private TextInputLayout phoneNumberLayout;
    private TextInputLayout passwordLayout;
    private ProgressBar progressBar;
    private RadioButton memberIdRadioButton;
    private RadioButton phoneRadioButton;
    private LinearLayout phoneView;
    private LinearLayout registerButtonContainer;

    /**
     * Set in onDestroy. The request callbacks read it before updating views, starting activities
     * or finishing, because a reply can arrive after the screen is gone.
     */
    private boolean isDestroyed;

    /**
     * Builds the identifier sent to the server. In member id/email mode it is the typed text.
     * Otherwise it is "+" plus the country code plus the number, so "44" and "7700900123" give
     * "+447700900123". validateInputs checks the same concatenation.
     */
    private String getLoginInput() {
        return memberIdRadioButton.isChecked() ? memberIdEmailEditText.getText().toString()
                : "+" + countryCodeEditText.getText() + phoneNumberEditText.getText();
    }

    /**
     * Runs the referral use case and observes its LiveData under this activity's lifecycle, so
     * delivery stops when the activity is destroyed.
     */
    private void applyReferral() {
        final LiveData<Result<Boolean>> responseData = new ChatUseCaseFactory().createReferralUseCase().executeLiveData(null);
        responseData.observe(this, new Observer<Result<Boolean>>() {
            @Override
            public void onChanged(Result<Boolean> result) {
                // Null emissions are ignored and the observer stays attached until a real result
                // arrives.
                if (result == null) {
                    return;
                }
                // Removing the observer inside onChanged means only the first non-null result is
                // consumed.
                responseData.removeObserver(this);

                result.isSuccess();
            }
        });
    }

    /**
     * Validates the form, sends the login and routes on the reply. Every failure path re-enables
     * the form; success navigates away instead.
     */
    private void attemptLogin() {
        if (!validateInputs()) {
            return;
        }

        // A device still marked as waiting for confirmation from an earlier login has its session
        // reset before a fresh attempt.
        if (AppPreferences.getInstance().isDevicePendingConfirmation()) {
            SessionReset.resetSession();
        }

        // The form is locked before sending so a second request cannot be started while this one
        // runs.
        setLoading(true);

        AccountRequests accountRequests = ServiceLocator.getHttpRequestSender();

        final String input = getLoginInput();

        final String password = passwordEditText.getText().toString();
        // The type is derived from the exact string that is sent, so the two always describe the
        // same input.
        final LoginType loginType = LoginType.of(input);

        // The catch below covers a SecurityException raised while building or starting the
        // request. When its cause is an ApiError, that error's message is shown.
        try {
            accountRequests.new LoginRequest(input, loginType, password, new ResponseCallback<HashMap<String, String>>() {
                @Override
                public void onError(ApiError error) {
                    // Posted to the UI thread because it changes views; skipped entirely once the
                    // activity is destroyed.
                    runOnUiThread(() -> {
                        if (!isDestroyed) {
                            setLoading(false);
                            // If the error's resource id has no matching string, the generic error
                            // text is shown instead.
                            try {
                                showToast(error.getMessageResourceId(), Toast.LENGTH_SHORT);
                            } catch (Resources.NotFoundException e) {
                                showToast(R.string.error_generic, Toast.LENGTH_SHORT);
                            }
                        }
                    });
                }

                @Override
                public void onSuccess(HashMap<String, String> result) {
                    final HashMap<String, String> response = result;
                    // Boolean.valueOf(String) yields false for null or any text other than "true"
                    // (case ignored), so missing keys count as false.
                    Boolean isNew = Boolean.valueOf(result.get("isNew"));
                    final Boolean hasVCard = Boolean.valueOf(result.get("hasVCard"));
                    String email = result.get("email");
                    String phone = result.get("phoneNumber");

                    AppPreferences appPreferences = AppPreferences.getInstance();
                    // Stored before the branch, so both the confirmation path and the full login
                    // keep the returned email and phone.
                    appPreferences.setRegisterEmail(email);
                    appPreferences.setPhoneNumber(phone);

                    boolean isPendingConfirmation;

                    // With pending confirmation only the password is stored and no session is
                    // saved. Otherwise saveLogin records the member id, contact data, access token
                    // and login type.
                    if (result.containsKey("pendingConfirmation") && Boolean.valueOf(result.get("pendingConfirmation"))) {
                        isPendingConfirmation = true;
                        AppPreferences.getInstance().setRegisterPassword(password);
                    } else {
                        isPendingConfirmation = false;
                        SessionReset.saveLogin(result.get("memberId"), result.get("memberId"), response.get("email"), response.get("phoneNumber"), response.get("accessToken"), loginType);
                    }

                    // Copied into final locals so the runnable below can capture them.
                    final boolean isNewFinal = isNew;
                    final boolean isPendingConfirmationFinal = isPendingConfirmation;
                    LoginActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppPreferences appPreferences = AppPreferences.getInstance();
                            // The pending flag is persisted with saveAll before
                            // ConfirmationActivity opens. That way the next attemptLogin sees it
                            // and resets the session.
                            if (isPendingConfirmationFinal) {
                                appPreferences.setDevicePendingConfirmation(true);
                                appPreferences.saveAll();

                                if (!isDestroyed) {
                                    Intent intent = new Intent(App.getAppContext(), ConfirmationActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            } else {
                                // New accounts, and accounts whose reply lacks a true hasVCard,
                                // get a registration date and go to profile setup. All others
                                // clear the pending user-info flag and open chat.
                                if (isNewFinal || !hasVCard.booleanValue()) {
                                    appPreferences.setRegisterDate(new Date());
                                    appPreferences.saveAll();

                                    if (!isDestroyed) {
                                        StartupRouter.openProfileSetup(LoginActivity.this);
                                    }
                                } else {
                                    appPreferences.setPendingUserInfo(false);
                                    appPreferences.saveAll();

                                    if (!isDestroyed) {
                                        StartupRouter.openChatNewTask(LoginActivity.this);
                                        // The settings store is reset, re-initialized with the app
                                        // context and then told to sync pending changes, in that
                                        // order.
                                        ServiceLocator.getSettingsStore().reset();
                                        ServiceLocator.getSettingsStore().initialize(App.getAppContext());
                                        ServiceLocator.getSettingsStore().syncPending();
                                    }
                                }

                                // Referral link and code are applied only on the non-pending path.
                                // Here result is the callback parameter, which the runnable
                                // captures.
                                String link = result.get("link");
                                if (!StringUtils.isNullOrEmpty(link)) {
                                    appPreferences.setReferrerLink(link);
                                }

                                String referral = result.get("ref");
                                if (!StringUtils.isNullOrEmpty(referral)) {
                                    appPreferences.setReferrerCode(referral);
                                }

                                // Runs when either value is missing from the reply. A reply with
                                // "link" set but no "ref" still calls applyReferral.
                                if (StringUtils.isNullOrEmpty(link) || StringUtils.isNullOrEmpty(referral)) {
                                    applyReferral();
                                }

                                // Finishes after routing so this screen does not stay under the
                                // next one.
                                if (!isDestroyed) {
                                    finish();
                                }
                            }
                        }
                    });

                    // Runs on the callback's own thread right after the UI work is posted, on both
                    // the pending and the full-login path, without waiting for that work.
                    StepClubDependencies.getRepository().refreshGame(App.getAppContext());
                }
            }).execute();
        } catch (SecurityException e) {
            runOnUiThread(() -> {
                if (!isDestroyed) {
                    setLoading(false);
                    showToast(e.getCause() instanceof ApiError ? ((ApiError) e.getCause()).getMessageResourceId() : R.string.error_generic, Toast.LENGTH_SHORT);
                }
            });
        }
    }

    /**
     * Attaches the error-clearing watchers and pre-fills the form from stored preferences.
     * onCreate calls it after all views are bound.
     */
    private void setupFields() {
        // Compiled once and shared by the member id watcher for each keystroke.
        final Pattern digitsPattern = Pattern.compile("[0-9]+");

        memberIdEmailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                String input = charSequence.toString();
                // The hint tracks what the text looks like, then any shown error is cleared.
                updateMemberIdHint(input);

                memberIdEmailLayout.setError(null);
                memberIdEmailLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }

            // Empty text gets the combined hint. All digits, e.g. "12345", gets the member id
            // hint. Anything else, e.g. "jo@x" or "12a", gets the email hint. matches() requires
            // the whole string to be digits.
            private void updateMemberIdHint(String input) {
                if (input.length() == 0) {
                    memberIdEmailLayout.setHint(getString(R.string.login_member_id_email));
                } else {
                    if (digitsPattern.matcher(input).matches()) {
                        memberIdEmailLayout.setHint(getString(R.string.login_member_id));
                    } else {
                        memberIdEmailLayout.setHint(getString(R.string.register_option_email));
                    }
                }
            }
        });

        // One watcher is shared by both phone fields, so editing either clears the errors on both.
        TextWatcher phoneTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                countryCodeLayout.setError(null);
                countryCodeLayout.setErrorEnabled(false);
                phoneNumberLayout.setError(null);
                phoneNumberLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };

        countryCodeEditText.addTextChangedListener(phoneTextWatcher);

        phoneNumberEditText.addTextChangedListener(phoneTextWatcher);

        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Only hides the error display; validateInputs clears the error text itself on the
                // next attempt.
                passwordLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Pre-fill priority: a stored member id wins over a stored phone. With neither, member id
        // mode is selected and the flipper keeps its current child.
        AppPreferences appPreferences = AppPreferences.getInstance();
        String memberId = appPreferences.getMemberId();
        if (!StringUtils.isNullOrEmpty(memberId)) {
            memberIdEmailEditText.setText(memberId);
            memberIdRadioButton.setChecked(true);
            viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(memberIdEmailLayout));
        } else if (!StringUtils.isNullOrEmpty(appPreferences.getPhoneNumber())) {
            String phone = appPreferences.getPhoneNumber();
            try {
                // Parsing with an empty region succeeds only for numbers in "+" form, so the plus
                // is added when missing.
                if (!phone.startsWith("+")) {
                    phone = "+" + phone;
                }
                Phonenumber.PhoneNumber phoneNumber = PhoneNumberUtil.getInstance().parse(phone, "");

                int countryCallingCode = phoneNumber.getCountryCode();

                countryCodeEditText.setText(String.valueOf(countryCallingCode));
                // The national part is what follows "+" and the code digits. For "+441234567890"
                // the code is 44, so 3 characters are skipped, leaving "1234567890".
                phoneNumberEditText.setText(phone.substring(String.valueOf(countryCallingCode).length() + 1));
            } catch (NumberParseException e) {
                countryCodeEditText.setText(null);
                phoneNumberEditText.setText(null);
            }
            phoneRadioButton.setChecked(true);
            viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(phoneView));
        } else {
            memberIdRadioButton.setChecked(true);
        }
    }

    /**
     * Builds a dialog that takes an email or phone number and sends a password reset for it.
     */
    private void showForgotPasswordDialog() {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LoginActivity.this);
        alertDialogBuilder.setTitle(R.string.forgot_password_title);
        alertDialogBuilder.setMessage(R.string.forgot_password_message);

        View dialogView = this.getLayoutInflater().inflate(R.layout.dialog_input_email_or_phone, null, false);

        final EditText emailInput = ((EditText) dialogView.findViewById(R.id.input));
        emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        alertDialogBuilder.setView(dialogView);

        // The buttons are created with null listeners so they exist. Real listeners are set after
        // show(), because getButton returns them only once the dialog is shown. A listener set
        // directly on the button replaces the dialog's close-on-click, so invalid input leaves the
        // dialog open.
        alertDialogBuilder.setPositiveButton(R.string.action_send, null);
        alertDialogBuilder.setNegativeButton(R.string.action_cancel, null);
        alertDialogBuilder.setCancelable(false);

        final AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();

        final Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Send stays disabled until the input has text.
        button.setEnabled(false);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String emailOrPhone = emailInput.getText().toString();

                // The validators return -1 for valid input. Email is tried first, so text valid as
                // both is sent as an email. Exactly one of the two arguments is non-null.
                if (InputValidator.validateEmail(emailOrPhone) == -1) {
                    requestPasswordReset(emailOrPhone, null);
                } else if (InputValidator.validatePhone(emailOrPhone) == -1) {
                    requestPasswordReset(null, emailOrPhone);
                } else {
                    emailInput.requestFocus();
                    emailInput.setError(getResources().getString(R.string.forgot_password_email_or_phone_number_invalid));
                    // Returning here skips the dismiss, so the dialog stays open with the error
                    // shown.
                    return;
                }

                KeyboardUtils.hideKeyboard(LoginActivity.this);
                dialog.dismiss();
            }
        });

        Button cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                KeyboardUtils.hideKeyboard(LoginActivity.this);
            }
        });

        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Enabled whenever the text is non-empty, whether or not it is valid yet.
                button.setEnabled(editable.toString().length() != 0);
            }
        });

        // Bring up the keyboard for the input once the dialog is shown
        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.showKeyboard(emailInput);
            }
        }, 200);
    }

    /**
     * Clears old errors, checks the fields of the active mode, then the password. It stops at the
     * first failure, so only one field group shows an error. Validator results other than -1 are
     * string resource ids used as messages.
     */
    private boolean validateInputs() {
        memberIdEmailLayout.setError(null);

        countryCodeLayout.setError(null);
        phoneNumberLayout.setError(null);

        passwordLayout.setError(null);

        if (memberIdRadioButton.isChecked()) {
            String memberIdOrEmail = memberIdEmailEditText.getText().toString();
            if (StringUtils.isNullOrEmpty(memberIdOrEmail)) {
                memberIdEmailLayout.setError(getString(R.string.validation_member_id_cannot_be_empty));
                return false;
            }

            if (LoginType.UNKNOWN.equals(LoginType.of(memberIdOrEmail))) {
                memberIdEmailLayout.setError(getString(R.string.validation_login_format_invalid));
                return false;
            }
        } else {
            String countryCode = countryCodeEditText.getText().toString();
            if (countryCode.isEmpty()) {
                // A single space puts the country code field in its error state without a visible
                // message.
                countryCodeLayout.setError(" ");
                return false;
            }

            String phone = phoneNumberEditText.getText().toString();
            if (phone.isEmpty()) {
                phoneNumberLayout.setError(getString(R.string.validation_phone_cannot_be_empty));
                return false;
            }

            // Checks the same "+code+number" string that getLoginInput sends.
            int validation = InputValidator.validatePhone("+" + countryCodeEditText.getText() + phoneNumberEditText.getText());
            if (validation != -1) {
                countryCodeLayout.setError(" ");
                phoneNumberLayout.setError(getString(validation));
                return false;
            }
        }

        // The password is checked in both modes, and only after the identifier fields pass.
        int validation = InputValidator.validatePassword(passwordEditText.getText().toString());
        if (validation != -1) {
            passwordLayout.setError(getString(validation));
            return false;
        }

        return true;
    }

    /**
     * Builds an intent whose extra makes onCreate open ConfirmationActivity. SINGLE_TOP with
     * CLEAR_TOP removes activities above an existing LoginActivity and reuses that instance rather
     * than stacking another.
     */
    public static Intent createOpenConfirmationIntent(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        // The same text as KEY_OPEN_CONFIRMATION, which onCreate looks up.
        intent.putExtra("EXTRA_OPEN_CONFIRMATION", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @SuppressWarnings("SameParameterValue")
    private void showToast(final int resourceId, final int duration) {
        if (!hasWindowFocus()) {
            return;
        }

        try {
            Toast.makeText(App.getAppContext(), resourceId, duration).show();
        } catch (Resources.NotFoundException e) {
            Log.e("LoginActivity", "Failed to display message. Missing resource. ");
        }
    }

    /**
     * Sends a reset for the email or phone from the dialog, with the other argument null, and
     * locks the form meanwhile. Both callbacks unlock it on the UI thread unless the activity is
     * destroyed.
     */
    private void requestPasswordReset(String email, String phone) {
        setLoading(true);

        AccountRequests accountRequests = new AccountRequests();
        accountRequests.new ResetPasswordRequest(email, phone, new ResponseCallback<String>() {
            @Override
            public void onError(final ApiError error) {
                LoginActivity.this.runOnUiThread(() -> {
                    if (!isDestroyed) {
                        setLoading(false);
                        showToast(error.getMessageResourceId(), Toast.LENGTH_SHORT);
                    }
                });
            }

            @Override
            public void onSuccess(final String result) {
                LoginActivity.this.runOnUiThread(() -> {
                    if (isDestroyed) {
                        return;
                    }
                    setLoading(false);

                    // Only these two result strings get a message. Any other success value just
                    // re-enables the form.
                    if ("emailWithLinkWasSent".equals(result)) {
                        showToast(R.string.forgot_password_email_with_link_was_sent, Toast.LENGTH_LONG);
                    } else if ("passwordWasSent".equals(result)) {
                        showToast(R.string.forgot_password_new_password_was_sent, Toast.LENGTH_LONG);
                    }
                });
            }
        }).execute();
    }

    /**
     * Applies one enabled flag to every input and button. Disabled buttons and the register
     * container are dimmed to 0.35 alpha. INVISIBLE keeps the progress bar's space, so the layout
     * does not shift when it toggles.
     */
    private void setLoading(boolean isLoading) {
        boolean enabled = !isLoading;

        memberIdRadioButton.setEnabled(enabled);
        phoneRadioButton.setEnabled(enabled);

        memberIdEmailEditText.setEnabled(enabled);
        countryCodeEditText.setEnabled(enabled);
        phoneNumberEditText.setEnabled(enabled);

        passwordLayout.setPasswordVisibilityToggleEnabled(enabled);
        passwordEditText.setEnabled(enabled);

        loginButton.setEnabled(enabled);
        loginButton.setAlpha(enabled ? 1 : 0.35f);
        forgotPasswordButton.setEnabled(enabled);
        forgotPasswordButton.setAlpha(enabled ? 1 : 0.35f);

        registerButtonContainer.setAlpha(enabled ? 1 : 0.35f);
        registerButton.setEnabled(enabled);

        progressBar.setVisibility(!isLoading ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Fixes portrait orientation, inflates the layout and binds views. Only then does it call
     * setupFields, which needs them, and attach the listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_login);

        countryCodeLayout = (TextInputLayout) findViewById(R.id.country_code_inputLayout);
        phoneView = (LinearLayout) findViewById(R.id.phoneView);
        memberIdEmailLayout = (TextInputLayout) findViewById(R.id.memberId_email_container);
        phoneNumberLayout = (TextInputLayout) findViewById(R.id.phone_number_inputLayout);

        passwordLayout = (TextInputLayout) findViewById(R.id.password_inputLayout);
        passwordEditText = (EditText) findViewById(R.id.password);

        loginButton = (Button) findViewById(R.id.login_button);
        forgotPasswordButton = (Button) findViewById(R.id.forgot_password_button);
        registerButtonContainer = (LinearLayout) findViewById(R.id.register_button_container);
        registerButton = (Button) findViewById(R.id.register_button);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
        memberIdEmailEditText = (EditText) findViewById(R.id.member_id_email_editText);
        phoneNumberEditText = (EditText) findViewById(R.id.phoneNumber_edit_text);
        memberIdRadioButton = (RadioButton) findViewById(R.id.memberId_email_radio_button);
        phoneRadioButton = (RadioButton) findViewById(R.id.phone_radio_button);

        countryCodeEditText = (EditText) findViewById(R.id.country_code_edit_text);

        setupFields();

        // The keyboard's Go action goes through performClick, so it hides the keyboard and logs in
        // exactly as a tap does.
        passwordEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO) {
                loginButton.performClick();
                return true;
            }
            return false;
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hideKeyboard(LoginActivity.this);
                attemptLogin();
            }
        });

        // Below Lollipop the forgot-password button gets a legacy background and new layout
        // params: 36dp high with 4dp margins on each side.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            forgotPasswordButton.setBackgroundResource(R.color.secondaryButtonBGLegacy);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) DeviceUtils.dpToPx(36));

            int density = (int) DeviceUtils.dpToPx(4);
            params.leftMargin = density;
            params.bottomMargin = density;
            params.rightMargin = density;
            params.topMargin = density;

            forgotPasswordButton.setLayoutParams(params);
        }

        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForgotPasswordDialog();
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), RegisterActivity.class);
                // REORDER_TO_FRONT brings an existing RegisterActivity forward instead of creating
                // another.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });

        // Reads the flag set by createOpenConfirmationIntent and removes it from the activity's
        // intent, so later getIntent() reads no longer see it. ConfirmationActivity then opens on
        // top of this screen.
        Intent intent = getIntent();
        if (intent.getBooleanExtra(KEY_OPEN_CONFIRMATION, false)) {
            getIntent().removeExtra(KEY_OPEN_CONFIRMATION);

            startActivity(new Intent(this, ConfirmationActivity.class));
        }

        ScrollView scrollView = (ScrollView) findViewById(R.id.activity_login_scroll_layout);
        // Any touch on the scroll area hides the keyboard. Returning false lets the scroll view
        // still handle the touch.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                KeyboardUtils.hideKeyboard(LoginActivity.this);
                return false;
            }
        });
    }

    /**
     * Marks the activity as gone so pending callbacks skip their view and navigation work.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isDestroyed = true;
    }

    /**
     * Switches on the clicked view's id. Phone mode requests the phone-state permission and flips
     * to the phone fields right away, without waiting for the answer.
     */
    public void onRadioButtonClicked(View view) {
        switch (view.getId()) {
            case R.id.memberId_email_radio_button:
                viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(memberIdEmailLayout));
                break;
            case R.id.phone_radio_button:
                PermissionHelper.requestPhoneStatePermission(this, new PermissionHelper.PermissionCallback() {
                    @Override
                    @SuppressLint("SetTextI18n")
                    public void onGranted() {
                        // The country code is filled only when the field is empty, so a code the
                        // user typed is not overwritten.
                        if (countryCodeEditText == null || !countryCodeEditText.getText().toString().isEmpty()) {
                            return;
                        }
                        countryCodeEditText.setText("" + PhoneUtil.getCountryCallingCode(LoginActivity.this));
                    }

                    @Override
                    public void onDenied() { }

                    @Override
                    public void onRequestResult(int[] application) {
                        // Passes the raw grant results on to the dispatcher.
                        PermissionGrantDispatcher.handleRequestResult(this, application);
                    }
                });
                viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(phoneView));
                break;
        }
    }

    /**
     * For request code 11 only the first result is checked. When it is granted and the country
     * code field is empty, the field is filled with the device's calling code. Other codes go to
     * the superclass.
     */
    @Override
    @SuppressLint("SetTextI18n")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantedResults) {
        if (requestCode == 11) {
            if (grantedResults.length == 0) {
                return;
            }

            if (grantedResults[0] != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            if (countryCodeEditText == null || !countryCodeEditText.getText().toString().isEmpty()) {
                return;
            }

            countryCodeEditText.setText("" + PhoneUtil.getCountryCallingCode(this));
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantedResults);
        }
    }

    /**
     * The extra key that onCreate reads and removes.
     */
    private static final String KEY_OPEN_CONFIRMATION = "EXTRA_OPEN_CONFIRMATION";
}

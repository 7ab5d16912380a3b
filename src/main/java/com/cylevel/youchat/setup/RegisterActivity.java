/*
 * Runs the sign-up screen, where the user registers with either a phone number or an email plus a
 * password and an optional referrer id. onCreate binds the views, links the two password
 * visibility toggles, picks which field submits on the keyboard's Go key and asks for the phone
 * state permission to prefill the country code. A register click validates the fields in a fixed
 * order, stopping at the first error. attemptRegistration then hands the values to
 * registerAccount, which locks the form and sends an AccountRequests.RegisterRequest. On success
 * the values are stored with a pending-confirmation flag so that a later launch can refill the
 * form through restoreData, and StartupRouter decides the next screen.
 */
package com.cylevel.youchat.setup;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.CheckableImageButton;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.common.util.Strings;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.api.http.AccountRequests;
import com.cylevel.youchat.api.http.ResponseCallback;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.StartupRouter;
import com.cylevel.youchat.util.InputValidator;
import com.cylevel.youchat.util.KeyboardUtils;
import com.cylevel.youchat.util.PermissionHelper;
import com.cylevel.youchat.util.PermissionGrantDispatcher;
import com.cylevel.youchat.util.PhoneUtil;

public class RegisterActivity extends AppCompatActivity {
  /**
   * Referrer read from the stored URL referrer in setupEditorAction; it stays null when none is
   * stored, and is sent alongside, not instead of, the typed referrer id.
   */
  private String pendingReferrer;
  /**
   * Set in onDestroy and checked by the request callbacks before they touch views, since a
   * response can arrive after the activity is gone.
   */
  private boolean destroyed;

  private static final String TAG = RegisterActivity.class.getSimpleName();
  private ViewFlipper viewFlipper;

  private RadioButton phoneRadioButton;
  private RadioButton emailRadioButton;

  private EditText countryCodeEditText;
  private EditText phoneNumberEditText;
  private EditText emailEditText;

  private TextInputLayout passwordLayout;
  private EditText passwordEditText;

  private TextInputLayout repeatPasswordLayout;
  private EditText repeatPasswordEditText;

  private TextInputLayout referrerLayout;
  private EditText referrerEditText;

  private Button registerButton;
  private ProgressBar progressBar;
  private Button backToLoginButton;
  private LinearLayout backToLoginContainer;

  /**
   * Clears a layout's error as soon as its text changes, so an error set by attemptRegistration
   * disappears when the user starts correcting the field. Only the two password fields get this,
   * because their errors are set on the TextInputLayout, not on the EditText.
   */
  private void addErrorClearingWatchers() {
    passwordEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        passwordLayout.setError(null);
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });

    repeatPasswordEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        repeatPasswordLayout.setError(null);
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });
  }

  /**
   * Refills the form from the values saveCredentials stored, and is called from onCreate only
   * while the pending-confirmation flag is set. A non-blank email wins over a phone number, so
   * only one of the two inputs is refilled.
   */
  private void restoreData() {
    AppPreferences appPreferences = AppPreferences.getInstance();
    String phoneNumber = appPreferences.getPhoneNumber();
    String email = appPreferences.getRegisterEmail();
    String password = appPreferences.getRegisterPassword();
    String referrerId = appPreferences.getRegisterReferrerId();

    passwordEditText.setText(password);
    repeatPasswordEditText.setText(password);
    referrerEditText.setText(referrerId);

    if (!Strings.isEmptyOrWhitespace(email)) {
      emailEditText.setText(email);
    } else if (!Strings.isEmptyOrWhitespace(phoneNumber)) {
      // The stored phone is in E.164 form with a leading '+', so the "us" default region is not
      // used and the country code comes from the number itself, e.g. "+14155550123" gives country
      // code "1" and national number "4155550123".
      PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
      try {
        Phonenumber.PhoneNumber parsedPhoneNumber =
            phoneNumberUtil.parse(phoneNumber, "us");

        String countryCode = String.valueOf(parsedPhoneNumber.getCountryCode());
        String phone = String.valueOf(parsedPhoneNumber.getNationalNumber());

        Log.d(TAG, "restoreData: country code: " + countryCode);
        Log.d(TAG, "restoreData: phone: " + phone);

        countryCodeEditText.setText(countryCode);
        phoneNumberEditText.setText(phone);
      } catch (NumberParseException e) {
        // A stored number that cannot be parsed leaves both phone fields as they are; the password
        // and referrer fields were already filled above.
        Log.e(TAG, "restoreData: Failed to parse phone. ", e);
      }
    }
  }

  /*** Keeps both password visibility toggles in sync:
   * releasing one toggle also clicks the other one.
   * The repeat password toggle is moved off screen.
   * ***/
  @SuppressLint("ClickableViewAccessibility")
  private void setupPasswordToggleTouch() {
    CheckableImageButton passwordToggleButton =
        findToggleButton(passwordLayout);
    CheckableImageButton repeatPasswordToggleButton =
        findToggleButton(repeatPasswordLayout);

    // The toggles are found by walking the layout's children, so if either is not found the fields
    // keep their own independent toggles.
    if ((passwordToggleButton == null) ||
        (repeatPasswordToggleButton == null)) { return; }

    // The listener is shared by both toggles. On release it clicks the other toggle, so both
    // fields always show or hide their text together.
    View.OnTouchListener multiTouchBlocker = (v, event) -> {
      int actionMasked = event.getActionMasked();

      if (actionMasked == MotionEvent.ACTION_UP) {
        if (v == passwordToggleButton) {
          // password up
          // toggle repeat password too

          repeatPasswordToggleButton.performClick();
        } else {
          // repeat password up
          // toggle password too

          passwordToggleButton.performClick();
        }
      }

      // Returning false lets the touched toggle still handle the event and flip its own field.
      return false;
    };

    passwordToggleButton.setOnTouchListener(multiTouchBlocker);
    repeatPasswordToggleButton.setOnTouchListener(multiTouchBlocker);

    // move the repeat password toggle off screen to hide it.
    repeatPasswordToggleButton.setX(-10_000);
  }

  /**
   * Chooses which field submits the form from the keyboard. Normally that is the referrer field,
   * but when a referrer came from a URL the referrer field is hidden, so the repeat-password field
   * is switched to the Go action and becomes the last field instead.
   */
  private void setupEditorAction() {
    EditText lastEditText = referrerEditText;
    AppPreferences appPreferences = AppPreferences.getInstance();
    String storedReferrer = appPreferences.getRegisterReferrerIdFromUrl();

    if (storedReferrer != null) {
      referrerLayout.setVisibility(View.GONE);
      pendingReferrer = storedReferrer;
      repeatPasswordEditText.setImeOptions(EditorInfo.IME_ACTION_GO);
      lastEditText = repeatPasswordEditText;
    }

    lastEditText.setOnEditorActionListener((textView, action, keyEvent) -> {
      if (action == EditorInfo.IME_ACTION_GO) {
        // Goes through the same click path as a tap on the button, so validation and keyboard
        // hiding are not duplicated here.
        registerButton.performClick();

        return true;
      }

      return false;
    });
  }

  /**
   * Searches one level of FrameLayout children of the layout and returns the first
   * CheckableImageButton found, or null if there is none.
   */
  private CheckableImageButton findToggleButton(TextInputLayout textInputLayout) {
    for (int i = 0;
         i < textInputLayout.getChildCount();
         ++i) {
      View child = textInputLayout.getChildAt(i);

      if (child instanceof FrameLayout) {
        FrameLayout frameLayout = (FrameLayout) child;

        for (int j = 0;
             j < frameLayout.getChildCount();
             ++j) {
          View possibleButton = frameLayout.getChildAt(j);

          if (possibleButton instanceof CheckableImageButton) {
            return (CheckableImageButton) possibleButton;
          }
        }
      }
    }

    return null;
  }

  private void showToast(int resId, int duration) {
    // Toasts are skipped when the window lacks focus, for example after the activity has been left
    // while a request was in flight.
    if (hasWindowFocus()) {
      Toast.makeText(App.getAppContext(), resId,
          duration).show();
    }
  }

  /**
   * Persists the submitted values and marks the device as pending confirmation. That flag is what
   * makes onCreate call restoreData on the next start. Both phoneNumber and email are written even
   * though one of them is null for a given registration.
   */
  private void saveCredentials(String phoneNumber,
                               String email,
                               String password,
                               String referrerId) {
    AppPreferences appPreferences = AppPreferences.getInstance();
    appPreferences.setPhoneNumber(phoneNumber);
    appPreferences.setRegisterEmail(email);
    appPreferences.setRegisterPassword(password);
    appPreferences.setRegisterReferrerId(referrerId);

    // set pending confirmation flag
    appPreferences.setDevicePendingConfirmation(true);

    appPreferences.saveAll();
  }

  /**
   * Sends the registration without blocking the UI. The callbacks hop to the UI thread before
   * touching views, and each one checks destroyed first.
   */
  private void registerAccount(String phoneNumber,
                               String email,
                               String password,
                               String referrerId) {
    setFormLoading(true);

    AccountRequests accountRequests = new AccountRequests();
    AccountRequests.RegisterRequest request =
        accountRequests.new RegisterRequest(
            phoneNumber, email, password, referrerId,
            pendingReferrer, new ResponseCallback<String>() {
              @Override
              public void onError(ApiError error) {
                // make it run on ui thread

                runOnUiThread(() -> {
                  if (!destroyed) {
                    // Only the error path re-enables the form. On success the activity finishes,
                    // so the form stays locked.
                    setFormLoading(false);

                    // show error
                    showToast(
                        error.getMessageResourceId(),
                        Toast.LENGTH_SHORT);
                  }
                });
              }

              @Override
              public void onSuccess(String token) {
                // Credentials are saved before the UI-thread hop, so they are persisted even when
                // the activity has already been destroyed.
                saveCredentials(
                    phoneNumber, email, password, referrerId);

                runOnUiThread(() -> {
                  if (!destroyed) {
                    // StartupRouter picks the next screen; finish removes this one so that Back
                    // does not return to the form.
                    StartupRouter.route(RegisterActivity.this);

                    finish();
                  }
                });
              }
            });

    request.execute();
  }

  /**
   * Normalises a "+"-prefixed number to E.164, e.g. "+1 415 555 0123" becomes "+14155550123". It
   * returns null when libphonenumber cannot parse the input.
   */
  private String toE164(String phoneNumber) {
    try {
      PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
      Phonenumber.PhoneNumber parsedPhoneNumber =
          phoneNumberUtil.parse(phoneNumber, "us");

      return phoneNumberUtil.format(
          parsedPhoneNumber,
          PhoneNumberUtil.PhoneNumberFormat.E164);
    } catch (NumberParseException ignored) {
    }

    return null;
  }

  /*
   *  Disables the form while loading and shows
   *  the progress bar, or enables it again.
   */
  private void setFormLoading(boolean enable) {
    // The parameter means "loading", so every control gets the inverse. The register button and
    // the back-to-login row are also dimmed to 0.35 alpha while loading.
    boolean turnOnUI
        = !enable;

    // radio options
    phoneRadioButton.setEnabled(turnOnUI);
    emailRadioButton.setEnabled(turnOnUI);

    // text_fields
    countryCodeEditText.setEnabled(turnOnUI);
    phoneNumberEditText.setEnabled(turnOnUI);
    emailEditText.setEnabled(turnOnUI);
    passwordLayout.setPasswordVisibilityToggleEnabled(turnOnUI);
    passwordEditText.setEnabled(turnOnUI);
    repeatPasswordLayout.setPasswordVisibilityToggleEnabled(turnOnUI);
    repeatPasswordEditText.setEnabled(turnOnUI);
    referrerEditText.setEnabled(turnOnUI);

    // register button
    registerButton.setEnabled(turnOnUI);
    registerButton
        .setAlpha(
            turnOnUI ? 1 : 0.35f);

    // back to login
    backToLoginContainer.setAlpha(
        turnOnUI ? 1 : 0.35f);
    backToLoginButton.setEnabled(turnOnUI);

    progressBar.setVisibility(
        enable ?
            View.VISIBLE :

            // expected to take layout space
            View.INVISIBLE);
  }

  /**
   * Checks run in this order: country code and phone, or email; then password strength, password
   * match, and finally the referrer id. The first failure focuses its field, shows the message and
   * returns. Each InputValidator call returns -1 when the value is valid, otherwise the id of the
   * message string.
   */
  public void attemptRegistration(boolean usePhone) {
    // reset errors.
    countryCodeEditText.setError(null);
    phoneNumberEditText.setError(null);
    emailEditText.setError(null);

    passwordEditText.setError(null);
    repeatPasswordEditText.setError(null);
    referrerEditText.setError(null);
    referrerLayout.setError(null);

    /*
     *  remove any error after user start typing,
     *  and when user make it wrong, input error will
     *  show up
     */

    addErrorClearingWatchers();

    String phoneE164 = null;
    String email = null;

    if (usePhone) {
      String countryCode =
          countryCodeEditText.getText().toString();
      String phoneNumber =
          phoneNumberEditText.getText().toString();

      int resId =
          InputValidator.validateCode(countryCode);

      if (resId != -1) {
        countryCodeEditText.requestFocus();
        countryCodeEditText.setError(getString(resId));

        return;
      }

      // The validators see the full international form, e.g. country code "44" and number
      // "2071234567" give "+442071234567".
      String phone = "+" + countryCode + phoneNumber;

      resId =
          InputValidator.validatePhone(phone);

      if (resId != -1) {
        phoneNumberEditText.requestFocus();
        phoneNumberEditText.setError(getString(resId));

        return;
      }

      phoneE164 = toE164(phone);
    } else {
      email = emailEditText.getText()
          .toString();

      int resId =
          InputValidator.validateEmail(email);

      if (resId != -1) {
        emailEditText.requestFocus();
        emailEditText.setError(getString(resId));

        return;
      }
    }

    String password = passwordEditText.getText()
        .toString();
    String repeatPassword = repeatPasswordEditText.getText().toString();
    String referrerId = referrerEditText.getText().toString();

    int resId =
        InputValidator.validatePasswordStrength(password);

    if (resId != -1) {
      passwordEditText.requestFocus();
      // Password errors go on the TextInputLayout rather than the EditText, and the watchers added
      // above clear them there.
      passwordLayout.setError(getString(resId));

      return;
    }

    if (!password.equals(repeatPassword)) {
      repeatPasswordEditText.requestFocus();
      repeatPasswordLayout.setError(
          getString(R.string.validation_password_doesnt_match));

      return;
    }

    // The referrer is optional, so an empty field skips validation and is sent as an empty string.
    if (!TextUtils.isEmpty(referrerId)) {
      resId =
          InputValidator.validateReferrerId(referrerId);

      if (resId != -1) {
        referrerEditText.requestFocus();
        referrerLayout.setError(getString(resId));

        return;
      }
    }

    // register
    registerAccount(phoneE164, email, password, referrerId);
  }

  @SuppressLint("SetTextI18n")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The screen is locked to portrait, so rotation never recreates the activity mid-form.
    setRequestedOrientation(
        ActivityInfo
            .SCREEN_ORIENTATION_PORTRAIT);

    setContentView(
        R.layout.activity_register);

    viewFlipper =
        (ViewFlipper) findViewById(R.id.viewFlipper);

    phoneRadioButton =
        (RadioButton) findViewById(R.id.phone_radio_button);

    emailRadioButton =
        (RadioButton) findViewById(R.id.email_radio_button);

    // Phone is the default mode. The flipper index is looked up by view id, so it does not depend
    // on the order of the flipper's children.
    phoneRadioButton.setChecked(true);
    viewFlipper.setDisplayedChild(
        viewFlipper.indexOfChild(
            viewFlipper.findViewById(R.id.phoneView)));

    backToLoginContainer =
        (LinearLayout) findViewById(R.id.back_to_login_container);

    backToLoginButton =
        (Button) findViewById(R.id.back_to_login_button);

    backToLoginButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent intent =
                new Intent(RegisterActivity.this,
                    LoginActivity.class);

            // REORDER_TO_FRONT brings back an existing login activity rather than stacking a new
            // one above this screen.
            intent.addFlags(
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            startActivity(intent);

            supportFinishAfterTransition();
          }
        });

    emailEditText = (EditText) findViewById(
        R.id.email_edit_text);
    phoneNumberEditText = (EditText) findViewById(
        R.id.phoneNumber_edit_text);
    countryCodeEditText = (EditText) findViewById(
        R.id.country_code_edit_text);
    passwordLayout = (TextInputLayout) findViewById(
        R.id.password_layout);
    passwordEditText = (EditText) findViewById(
        R.id.password);
    repeatPasswordLayout = (TextInputLayout) findViewById(
        R.id.repeat_password_layout);
    repeatPasswordEditText = (EditText) findViewById(
        R.id.repeat_password);
    referrerLayout = (TextInputLayout) findViewById(
        R.id.referrer_inputLayout);
    referrerEditText = (EditText) findViewById(
        R.id.referrer_id);

    progressBar =
        (ProgressBar) findViewById(R.id.progressBar);

    registerButton = (Button) findViewById(
        R.id.register_button);

    ScrollView mainScrollView =
        (ScrollView) findViewById(R.id.scroll_view);

    // Posting the scroll delays it until after layout, when fullScroll has a measured content
    // height to work with.
    mainScrollView.post(new Runnable() {
      @Override
      public void run() {
        mainScrollView.fullScroll(
            ScrollView.FOCUS_UP);
      }
    });

    // Both setup calls need the views bound above. setupEditorAction also reads the stored URL
    // referrer, which hides the referrer field.
    setupPasswordToggleTouch();
    setupEditorAction();

    PermissionHelper
        .requestPhoneStatePermission(this,
            new PermissionHelper.PermissionCallback() {
              @Override
              public void onGranted() {
                // Prefills the country calling code as text, e.g. 1 becomes "1", once the phone
                // state permission is granted.
                countryCodeEditText.setText(
                    PhoneUtil.getCountryCallingCode(
                        RegisterActivity.this) + "");
              }

              @Override
              public void onDenied() {
              }

              @Override
              public void onRequestResult(int[] grantResults) {
                PermissionGrantDispatcher
                    .handleRequestResult(this, grantResults);
              }
            });

    // Runs after the views are set up, so the stored values fill the bound fields.
    if (AppPreferences.getInstance().isDevicePendingConfirmation()) {
      restoreData();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    destroyed = true;
  }

  /**
   * Switches the flipper to the phone or email input to match the selected radio button; any other
   * view id is ignored.
   */
  public void onRadioButtonClicked(View view) {
    switch (view.getId()) {
      case R.id.phone_radio_button:
        viewFlipper.setDisplayedChild(
            viewFlipper.indexOfChild(
                viewFlipper.findViewById(R.id.phoneView)));

        break;
      case R.id.email_radio_button:
        viewFlipper.setDisplayedChild(
            viewFlipper.indexOfChild(
                viewFlipper.findViewById(R.id.emailView)));

        break;
    }
  }

  /**
   * The checked phone radio button selects phone registration; otherwise email registration is
   * used.
   */
  public void onRegisterClick(View view) {
    KeyboardUtils.hideKeyboard(this);

    attemptRegistration(
        phoneRadioButton.isChecked());
  }

  @SuppressLint("SetTextI18n")
  @Override
  public void onRequestPermissionsResult(
      int requestCode,
      String[] permissions,
      int[] grantResults) {

    // request code of the phone state permission request
    if (requestCode == 11) {
      // An empty result array, which Android delivers when the request is interrupted, leaves the
      // country code field unchanged.
      if (grantResults.length == 0) {
        return;
      }

      if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        countryCodeEditText.setText(
            PhoneUtil.getCountryCallingCode(this) + "");
      } else {
        // On denial the user is only told by a toast that the country code could not be filled;
        // the field stays editable by hand.
        showToast(
            R.string.error_could_not_get_country_code_permission_denied,
            Toast.LENGTH_SHORT);
      }
    } else {
      // Other request codes fall through to the default handling, so results for other permission
      // requests are still delivered.
      super.onRequestPermissionsResult(
          requestCode, permissions, grantResults);
    }
  }

}

package com.cylevel.youchat.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;

import com.cylevel.youchat.R;
import com.cylevel.youchat.TestAccounts;
import com.cylevel.youchat.TestServers;
import com.cylevel.youchat.setup.welcome.WelcomeActivity;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import com.cylevel.youchat.TestSession;
import com.cylevel.youchat.chat.MainChatActivity;
import com.cylevel.youchat.util.AppPreferences;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The account screens against the REST stand-in, from the welcome screen on.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    @BeforeClass
    public static void servers() throws Exception {
        TestServers.start();
    }

    /**
     * The next screen the activity opens, waiting for the request it runs.
     */
    private static Intent nextScreen(Activity activity) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(50);
        }
        throw new AssertionError("no screen opened by " + activity);
    }

    /**
     * The last confirmation code the stand-in "sent" to this address, as it lists them.
     */
    private static String codeSentTo(String email) throws Exception {
        String body = new OkHttpClient().newCall(new Request.Builder()
                .url("https://api.messenger.example/test/codes").build()).execute().body().string();
        JSONArray codes = new JSONObject(body).getJSONArray("codes");
        for (int i = codes.length() - 1; i >= 0; i--) {
            if (email.equals(codes.getJSONObject(i).getString("to"))) return codes.getJSONObject(i).getString("value");
        }
        throw new AssertionError("no code sent to " + email);
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
    }

    /**
     * The member's resources online on ejabberd, through its admin interface.
     */
    private static String resourcesOnServer(String memberId) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:5281/api/user_resources").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("{\"user\":\"" + memberId + "\",\"host\":\"youchat\"}").getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }

    /**
     * Register, confirm with the code the stand-in lists, log in with the new member id, set the
     * profile's name and reach the chats, where the app is online on the XMPP server, logged in with
     * the token the REST stand-in issued.
     */
    @Test
    public void registerConfirmAndLogInReachTheChats() throws Exception {
        String email = "screens" + System.nanoTime() + "@mail.example";

        WelcomeActivity welcome = open(WelcomeActivity.class, null);
        welcome.findViewById(R.id.button).performClick();

        RegisterActivity register = open(RegisterActivity.class, nextScreen(welcome));
        ((RadioButton) register.findViewById(R.id.email_radio_button)).performClick();
        ((EditText) register.findViewById(R.id.email_edit_text)).setText(email);
        ((EditText) register.findViewById(R.id.password)).setText("Secret123");
        ((EditText) register.findViewById(R.id.repeat_password)).setText("Secret123");
        register.findViewById(R.id.register_button).performClick();

        // a registration waiting for its code opens the login screen, which opens the confirmation
        LoginActivity login = open(LoginActivity.class, nextScreen(register));
        ConfirmationActivity confirmation = open(ConfirmationActivity.class, nextScreen(login));
        ((EditText) confirmation.findViewById(R.id.confirmationCode)).setText(codeSentTo(email));

        Intent next = nextScreen(confirmation);
        assertEquals(ProfileSetupActivity.class.getName(), next.getComponent().getClassName());
        String memberId = AppPreferences.getInstance().getMemberId();
        assertNotNull(memberId);

        ProfileSetupActivity profile = open(ProfileSetupActivity.class, next);
        ((EditText) profile.findViewById(R.id.username)).setText("Ann Tester");
        shadowOf(profile).clickMenuItem(R.id.action_save);

        next = nextScreen(profile);
        assertEquals(MainChatActivity.class.getName(), next.getComponent().getClassName());
        MainChatActivity chats = open(MainChatActivity.class, next);
        assertFalse(chats.isFinishing());
        TestSession.waitFor("the member online on ejabberd", () -> !"[]".equals(resourcesOnServer(memberId)));
    }

    @Test
    public void wrongPasswordShowsTheLoginError() throws Exception {
        String memberId = TestAccounts.create().memberId;

        LoginActivity login = open(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.member_id_email_editText)).setText(memberId);
        ((EditText) login.findViewById(R.id.password)).setText("Wrong1234");
        login.findViewById(R.id.login_button).performClick();

        String error = login.getString(R.string.error_login_invalid_credentials);
        for (int i = 0; i < 400 && !error.equals(ShadowToast.getTextOfLatestToast()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(error, ShadowToast.getTextOfLatestToast());
    }
}

package com.cylevel.youchat.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;

import com.cylevel.youchat.R;
import com.cylevel.youchat.TestAccounts;
import com.cylevel.youchat.TestServers;
import com.cylevel.youchat.setup.welcome.WelcomeActivity;
import com.cylevel.youchat.welcomepopup.WelcomePopUpActivity;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import com.cylevel.youchat.TestSession;
import com.cylevel.youchat.chat.MainChatActivity;
import com.cylevel.youchat.util.AppPreferences;


import android.app.Application;
import android.support.v7.app.AlertDialog;

import com.cylevel.youchat.api.http.LoginType;
import com.cylevel.youchat.callback.SessionReset;
import com.cylevel.youchat.xmpp.XmppConnectionHolder;
import com.cylevel.youchat.xmpp.XmppConnectionManager;
import com.jakewharton.processphoenix.ProcessPhoenix;

import android.content.Context;
import android.content.DialogInterface;

import java.lang.reflect.Field;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The account screens against the REST stand-in, from the welcome screen on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountScreensTest.ShadowProcessPhoenix.class)
public class AccountScreensTest {

    /**
     * The app's restart through ProcessPhoenix as the test sees it: the intents it restarts with
     * are kept, and the process, which here is the tests' JVM, goes on.
     */
    @Implements(ProcessPhoenix.class)
    public static class ShadowProcessPhoenix {
        static Intent[] restart;

        @Implementation
        protected static void triggerRebirth(Context context, Intent... nextIntents) {
            restart = nextIntents;
        }
    }

    private Object sharedConnection;

    @BeforeClass
    public static void servers() throws Exception {
        TestServers.start();
    }

    /**
     * Each test here is a new member on a new phone, where the app's process-wide XMPP holder is
     * still empty; the shared test session's connection is set aside meanwhile.
     */
    @Before
    public void newPhone() throws Exception {
        sharedConnection = holder().get(null);
        holder().set(null, null);
    }

    @After
    public void sharedPhone() throws Exception {
        XmppConnectionManager ours = (XmppConnectionManager) holder().get(null);
        // not disconnect(), which can wait forever on Smack's own threads
        if (ours != null && ours.getConnection() != null) ours.getConnection().instantShutdown();
        holder().set(null, sharedConnection);
    }

    private static Field holder() throws NoSuchFieldException {
        Field field = XmppConnectionHolder.class.getDeclaredField("instance");
        field.setAccessible(true);
        return field;
    }

    /**
     * The next screen the activity opens, waiting for the request it runs (the system's
     * permission requests left aside).
     */
    private static Intent nextScreen(Activity activity) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) return next;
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

        // held sideways the form scrolls; a slight scroll keeps the avatar, and the photo button, in view
        RuntimeEnvironment.setQualifiers("+land");
        ProfileSetupActivity profile = open(ProfileSetupActivity.class, next);
        TestSession.scrollSlightly(profile.findViewById(R.id.scrollView));
        assertTrue(profile.findViewById(R.id.photoFab).isShown());
        RuntimeEnvironment.setQualifiers("+port");
        ((EditText) profile.findViewById(R.id.username)).setText("Ann Tester");
        shadowOf(profile).clickMenuItem(R.id.action_save);

        next = nextScreen(profile);
        assertEquals(MainChatActivity.class.getName(), next.getComponent().getClassName());
        MainChatActivity chats = open(MainChatActivity.class, next);
        assertFalse(chats.isFinishing());
        TestSession.waitFor("the member online on ejabberd", () -> !"[]".equals(TestSession.resourcesOnServer(memberId)));
        // the name set up, sent as the chats opened, as another member's client reads it
        XMPPTCPConnection other = TestAccounts.connect(TestAccounts.create());
        TestSession.waitFor("the name on the server", () -> "Ann Tester".equals(
                VCardManager.getInstanceFor(other).loadVCard(memberId + "@youchat").getNickName()));
        other.instantShutdown();

        // the welcome pop-up over the chats: Next to its last page, where Close ends it
        WelcomePopUpActivity popUp = open(WelcomePopUpActivity.class, nextScreen(chats));
        popUp.findViewById(R.id.welcome_pop_up_next_button).performClick();
        popUp.findViewById(R.id.welcome_pop_up_next_button).performClick();
        assertTrue(popUp.findViewById(R.id.welcome_pop_up_close_button).isShown());
        popUp.findViewById(R.id.welcome_pop_up_close_button).performClick();
        assertTrue(popUp.isFinishing());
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

    @Test
    public void forgottenPasswordSendsAResetLink() throws Exception {
        TestAccounts.Member member = TestAccounts.create();

        LoginActivity login = open(LoginActivity.class, null);
        login.findViewById(R.id.forgot_password_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input)).setText(member.email);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        String sent = login.getString(R.string.forgot_password_email_with_link_was_sent);
        TestSession.waitFor("the reset message", () -> sent.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(codeSentTo(member.email).contains("/v2/api/account/reset-passwd/confirm?token="));
    }

    @Test
    public void logoutFromTheSettingsReturnsToTheWelcomeScreen() throws Exception {
        TestAccounts.Member member = TestAccounts.create();
        SessionReset.saveLogin(member.memberId, member.memberId, member.email, "", member.accessToken, LoginType.EMAIL);
        AppPreferences.getInstance().setPendingUserInfo(false);
        Application app = RuntimeEnvironment.getApplication();
        ShadowProcessPhoenix.restart = null;

        MainChatActivity main = open(MainChatActivity.class, MainChatActivity.createIntentForPage(app, 3));
        assertFalse(main.isFinishing());
        main.findViewById(R.id.logout_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // the logout ends by restarting the app through ProcessPhoenix, with the launcher's intent
        TestSession.waitFor("the app's restart", () -> ShadowProcessPhoenix.restart != null);
        assertNull(AppPreferences.getInstance().getMemberId());
        Intent launch = ShadowProcessPhoenix.restart[0];
        MainChatActivity launcher = Robolectric.buildActivity(MainChatActivity.class, launch).create().get();
        assertTrue(launcher.isFinishing());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}

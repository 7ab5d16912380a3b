package com.cylevel.youchat;

import com.cylevel.youchat.api.http.LoginType;
import com.cylevel.youchat.callback.SessionReset;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.xmpp.XmppConnectionHolder;

import android.view.View;
import android.view.ViewTreeObserver;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

/**
 * The app logged in, as after the login screen: one member owns the phone for the whole test run
 * (the app keeps its XMPP connection in a process-wide holder), and tests add the people it deals
 * with as other members.
 */
public final class TestSession {

    private static TestAccounts.Member owner;

    private TestSession() {
    }

    /**
     * The phone's member, logged in through SessionReset and connected through the app's XMPP
     * manager.
     */
    public static synchronized TestAccounts.Member owner() throws Exception {
        if (owner == null) owner = TestAccounts.create();
        SessionReset.saveLogin(owner.memberId, owner.memberId, owner.email, "", owner.accessToken, LoginType.EMAIL);
        XmppConnectionHolder.getManager(owner.memberId, owner.accessToken).connect();
        return owner;
    }

    /**
     * The phone's member, logged in as the login screen leaves a member whose profile is set up
     * (SessionReset, no pending profile), for tests that start the app and let it connect itself.
     */
    public static synchronized TestAccounts.Member loggedIn() throws Exception {
        if (owner == null) owner = TestAccounts.create();
        SessionReset.saveLogin(owner.memberId, owner.memberId, owner.email, "", owner.accessToken, LoginType.EMAIL);
        AppPreferences.getInstance().setPendingUserInfo(false);
        return owner;
    }

    /**
     * Makes two members contacts of each other on the server (both subscribed, in the app's YouChat
     * group); online sessions get the roster push.
     */
    public static void makeContacts(TestAccounts.Member a, TestAccounts.Member b) throws Exception {
        addRosterItem(a, b);
        addRosterItem(b, a);
    }

    private static void addRosterItem(TestAccounts.Member owner, TestAccounts.Member contact) throws Exception {
        String body = "{\"localuser\":\"" + owner.memberId + "\",\"localhost\":\"youchat\",\"user\":\""
                + contact.memberId + "\",\"host\":\"youchat\",\"nick\":\"\",\"group\":\"YouChat\",\"subs\":\"both\"}";
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:5281/api/add_rosteritem").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() != 200) throw new IllegalStateException("add_rosteritem: " + connection.getResponseCode());
    }

    /**
     * The member's resources online on ejabberd, through its admin interface.
     */
    public static String resourcesOnServer(String memberId) throws Exception {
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
     * Runs the main looper until the condition holds, as the app's background work arrives.
     */
    public static void waitFor(String what, Condition condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.holds()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /**
     * Scrolls the view down by a few pixels and sends the frame's scroll notice, which Robolectric
     * draws no frame to send, then runs what the screen posts.
     */
    public static void scrollSlightly(View view) throws Exception {
        view.scrollTo(0, 10);
        Method scrolled = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        scrolled.setAccessible(true);
        scrolled.invoke(view.getViewTreeObserver());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }
}

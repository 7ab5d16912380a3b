package com.cylevel.youchat.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.cylevel.youchat.chat.MainChatActivity;
import com.cylevel.youchat.setup.LoginActivity;
import com.cylevel.youchat.setup.ProfileSetupActivity;
import com.cylevel.youchat.setup.welcome.WelcomeActivity;
import com.cylevel.youchat.welcomepopup.WelcomePopUpActivity;

/**
 * Decides from AppPreferences which screen the app starts on, and opens the screens of the
 * sign-up and sign-in flow. A registration or login waiting for its code goes to the
 * confirmation, an unregistered device to the welcome screen, a registered one without a profile
 * to the profile setup, and everything else to the chats.
 */
public class StartupRouter {

    static final int WELCOME = 0;
    static final int CONFIRMATION = 1;
    static final int PROFILE_SETUP = 2;
    static final int CHATS = 3;

    /**
     * The screen the stored state calls for. A pending confirmation comes first: the device is
     * registered only once the code is confirmed.
     */
    static int getStartScreen(AppPreferences preferences) {
        if (preferences.isDevicePendingConfirmation()) {
            return CONFIRMATION;
        }
        if (!preferences.isDeviceRegistered()) {
            return WELCOME;
        }
        if (preferences.isPendingUserInfo()) {
            return PROFILE_SETUP;
        }
        return CHATS;
    }

    /**
     * True when the chats may show. Otherwise the screen the state calls for is opened, and the
     * caller finishes.
     */
    public static boolean checkStartup(Activity activity) {
        if (getStartScreen(AppPreferences.getInstance()) == CHATS) {
            return true;
        }
        route(activity);
        return false;
    }

    /**
     * Opens the screen the stored state calls for, in a new task.
     */
    public static void route(Context context) {
        Intent intent;
        switch (getStartScreen(AppPreferences.getInstance())) {
            case CONFIRMATION:
                // The login screen opens the confirmation over itself, so back leads to the login.
                intent = LoginActivity.createOpenConfirmationIntent(context);
                break;
            case WELCOME:
                intent = new Intent(context, WelcomeActivity.class);
                break;
            case PROFILE_SETUP:
                intent = new Intent(context, ProfileSetupActivity.class);
                break;
            default:
                intent = MainChatActivity.createIntent(context);
                break;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static void openWelcome(Activity activity) {
        startNewTask(activity, new Intent(activity, WelcomeActivity.class));
    }

    /**
     * The login screen alone in a new task.
     */
    public static void openLoginFresh(Activity activity) {
        startNewTask(activity, new Intent(activity, LoginActivity.class));
    }

    public static void openProfileSetup(Activity activity) {
        startNewTask(activity, new Intent(activity, ProfileSetupActivity.class));
    }

    public static void openChatNewTask(Activity activity) {
        startNewTask(activity, MainChatActivity.createIntent(activity));
    }

    /**
     * The chats on their first page, over what is left of the task.
     */
    public static void openChatTab(Activity activity) {
        activity.startActivity(MainChatActivity.createIntentForPage(activity, 0));
    }

    public static void openWelcomePopup(Activity activity) {
        activity.startActivity(new Intent(activity, WelcomePopUpActivity.class));
    }

    private static void startNewTask(Activity activity, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }
}

/*
 * Turns an event type string into a Google Analytics event hit map. Each of the three builders
 * sets a fixed or given category and an action made of the type joined to the stored member id, so
 * hits are per member. It also sets a readable label chosen by a switch on the type. Types with no
 * case get the label Unknown type rather than an error.
 */
package com.cylevel.youchat.util.analytics;

import com.google.android.gms.analytics.HitBuilders;
import com.cylevel.youchat.util.AppPreferences;

import java.util.Map;

/**
 * Package-private, so only the analytics classes reach these constants and builders.
 */
class EventBuilder {
    static final String APP_STARTED = "APP_START";
    static final String USER_CALL_FAILED = "USER_CALL_FAILED";
    static final String USER_CALL_START_AUDIO = "USER_CALL_START_AUDIO";
    static final String USER_CALL_START_VIDEO = "USER_CALL_START_VIDEO";
    static final String USER_PROFILE_EDIT = "USER_PROFILE_EDIT";
    static final String USER_LOGOUT = "USER_LOGOUT";
    static final String USER_ADD_CONTACT_MOBILE = "USER_ADD_CONTACT_MOBILE";
    static final String USER_ADD_CONTACT_SEARCH = "USER_ADD_CONTACT_SEARCH";
    static final String USER_ADD_CONTACT_QR = "USER_ADD_CONTACT_QR";
    static final String USER_DELETE_CONTACT = "USER_DELETE_CONTACT";
    static final String USER_SEND_SMS_INVITAION = "USER_SEND_SMS_INVITAION";
    static final String USER_SEND_EMAIL_INVITAION = "USER_SEND_EMAIL_INVITAION";
    static final String USER_TRANSLATE_MESSAGE = "USER_TRANSLATE_MESSAGE";
    static final String USER_TRANSLATE_MESSAGE_FAILED = "USER_TRANSLATE_MESSAGE_FAILED";
    static final String USER_PRESS_JOIN_STEP_GAME = "USER_PRESS_JOIN_STEP_GAME";
    static final String STEP_SENSOR_AVAILABLE = "DEVICE_STEP_SENSOR_AVAILABLE";
    static final String STEP_SENSOR_UNAVAILABLE = "DEVICE_STEP_SENSOR_UNAVAILABLE";

    /**
     * Label keys for buildMessageEvent; the switch there compares the type argument against these
     * exact values.
     */
    static final String MESSAGE_SENT_TEXT = "MESSAGE_SENT_TEXT";
    static final String MESSAGE_SENT_IMAGE = "MESSAGE_SENT_IMAGE";
    static final String MESSAGE_SENT_VIDEO = "MESSAGE_SENT_VIDEO";
    static final String MESSAGE_SENT_AUDIO = "MESSAGE_SENT_AUDIO";
    static final String MESSAGE_SENT_CONTACT = "MESSAGE_SENT_CONTACT";
    static final String MESSAGE_SENT_STICKER = "MESSAGE_SENT_STICKER";
    static final String MESSAGE_SENT_LOCATION = "MESSAGE_SENT_LOCATION";

    /**
     * Builds an APP_EVENTS hit; for type USER_LOGOUT and member id abc the action is
     * USER_LOGOUT_abc. The member id is read from preferences on every call, so the hit reflects
     * whoever is logged in when it is built, not when the executor sends it.
     */
    static Map<String, String> buildUserEvent(String type) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        builder.setCategory("APP_EVENTS");
        String memberId = AppPreferences.getInstance().getMemberId();
        // String concatenation turns a null member id into the text null, giving actions such as
        // USER_LOGOUT_null.
        builder.setAction(type + "_" + memberId);

        String label;
        // The type must not be null, because switching on a null String throws
        // NullPointerException.
        switch (type) {
            case APP_STARTED:
                label = "App Started";
                // Before a member id exists, the app start action is the bare type APP_START
                // instead of APP_START_null.
                if (memberId == null) {
                    builder.setCategory("APP_EVENTS");
                    builder.setAction(type);
                }
                break;
            case USER_CALL_FAILED:
                label = "Call failed";
                break;
            case USER_CALL_START_AUDIO:
                label = "Call audio started";
                break;
            case USER_CALL_START_VIDEO:
                label = "Call video started";
                break;
            case USER_PROFILE_EDIT:
                label = "User profile edited";
                break;
            case USER_ADD_CONTACT_MOBILE:
                label = "User added contact from mobile";
                break;
            case USER_ADD_CONTACT_SEARCH:
                label = "User added contact from search";
                break;
            case USER_ADD_CONTACT_QR:
                label = "User added contact from QR";
                break;
            case USER_DELETE_CONTACT:
                label = "User deleted contact";
                break;
            case USER_SEND_SMS_INVITAION:
                label = "User sent sms invite";
                break;
            case USER_SEND_EMAIL_INVITAION:
                label = "User sent emil invite";
                break;
            case USER_LOGOUT:
                label = "User logged out";
                break;
            case USER_PRESS_JOIN_STEP_GAME:
                label = "User joined step game";
                break;
            case STEP_SENSOR_AVAILABLE:
                label = "Users device step sensor is available";
                break;
            case STEP_SENSOR_UNAVAILABLE:
                label = "Users device step sensor is unavailable";
                break;
            // Any other type still produces a hit, with the type in the action and this generic
            // label.
            default:
                label = "Unknown type";
                break;
        }
        builder.setLabel(label);
        return builder.build();
    }

    /**
     * Builds a hit for a batch of sent messages under the caller's category; for type
     * MESSAGE_SENT_IMAGE, count 20 and member id abc, the action is MESSAGE_SENT_IMAGE_20_abc and
     * the label is Sent 20 images.
     */
    static Map<String, String> buildMessageEvent(String category, String type, int count) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        String memberId = AppPreferences.getInstance().getMemberId();
        builder.setCategory(category);
        // The count is part of the action, so batches of different sizes are reported as distinct
        // actions.
        builder.setAction(type + "_" + count + "_" + memberId);

        String label;
        switch (type) {
            case MESSAGE_SENT_TEXT:
                label = "Sent " + count + " text messages";
                break;
            case MESSAGE_SENT_IMAGE:
                label = "Sent " + count + " images";
                break;
            case MESSAGE_SENT_VIDEO:
                label = "Sent " + count + " videos";
                break;
            case MESSAGE_SENT_AUDIO:
                label = "Sent " + count + " audios";
                break;
            case MESSAGE_SENT_CONTACT:
                label = "Sent " + count + " contacts";
                break;
            case MESSAGE_SENT_STICKER:
                label = "Sent " + count + " stickers";
                break;
            case MESSAGE_SENT_LOCATION:
                label = "Sent " + count + " locations";
                break;
            // Only exact matches of the constants above get a descriptive label.
            default:
                label = "Unknown type";
                break;
        }
        builder.setLabel(label);
        return builder.build();
    }

    /**
     * Builds a CHAT_COMMON_EVENTS hit for translation events, using the same type_memberId action
     * form as buildUserEvent.
     */
    static Map<String, String> buildCommonEvent(String type) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        builder.setCategory("CHAT_COMMON_EVENTS");
        String memberId = AppPreferences.getInstance().getMemberId();
        builder.setAction(type + "_" + memberId);


        String label;
        switch (type) {
            case USER_TRANSLATE_MESSAGE:
                label = "User translated message";
                break;
            case USER_TRANSLATE_MESSAGE_FAILED:
                label = "Users message translation failed";
                break;
            default:
                label = "Unknown type";
                break;
        }

        builder.setLabel(label);

        return builder.build();
    }
}

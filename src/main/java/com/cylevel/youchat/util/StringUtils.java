package com.cylevel.youchat.util;

import android.content.Context;
import android.util.Patterns;

import java.text.NumberFormat;

/**
 * String checks and the display forms of user ids. A contact with no name is shown by the local
 * part of its JID (the member id), so every name helper below reduces its argument to that.
 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNullOrEmpty(String s) {
        return isEmpty(s);
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * True for null and for text made only of whitespace, so "   " is blank and "" is too.
     */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isUrl(String s) {
        return !isEmpty(s) && Patterns.WEB_URL.matcher(s).matches();
    }

    /**
     * The name shown for a user known only by id: the part before "@" ("u1@youchat" gives "u1"),
     * or "" for null.
     */
    public static String toDisplayName(String id) {
        if (id == null) {
            return "";
        }
        int at = id.indexOf('@');
        return at >= 0 ? id.substring(0, at) : id;
    }

    public static String getDisplayName(String id) {
        return toDisplayName(id);
    }

    public static String formatName(String id) {
        return toDisplayName(id);
    }

    public static String formatUsername(String id) {
        return toDisplayName(id);
    }

    public static String formatMemberId(String id) {
        return toDisplayName(id);
    }

    public static String getUsername(String id) {
        return toDisplayName(id);
    }

    public static String getLocalPart(String id) {
        return toDisplayName(id);
    }

    /**
     * The display name with its first letter in upper case.
     */
    public static String capitalize(String id) {
        String name = toDisplayName(id);
        if (name.length() == 0) {
            return name;
        }
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * A 1-based rank as a number in the locale of the given context.
     */
    public static String formatPosition(int position, Context context) {
        return NumberFormat.getIntegerInstance(context.getResources().getConfiguration().locale).format(position);
    }

    public static String getPositionText(int position, Context context) {
        return formatPosition(position, context);
    }
}

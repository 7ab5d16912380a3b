/*
 * Reads per-field version numbers and a card version string from a VCard's custom fields, and
 * builds the "version/hash" tags used to compare profiles. Every numeric read goes through
 * parseVersionNumber, so a missing or non-numeric field yields 1, and 1 is also the default
 * version. The hash is the MD5 hex of the five field versions joined by slashes, so a change to
 * any one version changes it. defaultHash is that hash with all five versions at 1.
 */
package com.cylevel.youchat.util;

import android.text.TextUtils;

import com.cylevel.youchat.message.Attachment;

import org.jivesoftware.smack.util.MD5;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class CardVersion {
    public static long readAvatarVersion(VCard profile) {
        return readVersion(profile, "ycAvatarVersion", "ycAvatarUrl");
    }

    public static long readCoverVersion(VCard profile) {
        return readVersion(profile, "ycCoverVersion", "ycCoverUrl");
    }

    public static long readEmailVersion(VCard profile) {
        return parseVersionNumber(profile.getField("ycEmailVersion"));
    }

    public static long readNicknameVersion(VCard profile) {
        return parseVersionNumber(profile.getField("ycNicknameVersion"));
    }

    public static long readPhoneVersion(VCard profile) {
        return parseVersionNumber(profile.getField("ycPhoneVersion"));
    }

    public static String readCardVersion(VCard profile) {
        return profile.getField("ycVersion");
    }

    /**
     * Prefers the explicit version field, but treats a result of 1 as absent and then tries the
     * query part of the URL. Example: with the version field missing and the URL ending in
     * "a.png?7", the result is 7. With no '?', or with a non-numeric query, the result is 1.
     */
    private static long readVersion(VCard profile, String versionField, String urlField) {
        String value = profile.getField(versionField);
        if (!TextUtils.isEmpty(value)) {
            long result = parseVersionNumber(value);
            if (result != 1L)
                return result;
        }

        // fall back to the query part of the url
        value = profile.getField(urlField);
        if (!TextUtils.isEmpty(value)) {
            int index = value.indexOf('?');
            // index > 0 rejects both a missing '?' (-1) and a '?' in the first position.
            if (index > 0) {
                String tagValue = value.substring(index + 1);
                long result = parseVersionNumber(tagValue);
                if (result != 1L)
                    return result;
            }
        }

        return 1L;
    }

    public static VersionTag parseVersion(String versionAndTag) {
        // split drops trailing empty strings, so "5/" yields one part. Anything other than exactly
        // two parts, such as "5" or "5/a/b", falls back to version 1 with the default hash.
        // "5/abc" gives version 5 and tag "abc".
        String[] parts = versionAndTag.split("/");
        if (parts.length != 2)
            return new VersionTag(1L, defaultHash());

        long version = parseVersionNumber(parts[0]);
        String tag = parts[1];
        return new VersionTag(version, tag);
    }

    /**
     * Long.parseLong throws NumberFormatException for null as well as for non-numeric text, so
     * both become 1.
     */
    private static long parseVersionNumber(String value) {
        long version = 0;
        try {
            version = Long.parseLong(value);
        }
        catch (NumberFormatException e) {
            version = 1L;
        }

        return version;
    }

    public static String defaultVersionTag()
    {
        return "1/" + defaultHash();
    }

    public static String versionTag(long version)
    {
        return version + "/" + defaultHash();
    }

    public static class VersionTag {

        private long version;
        private String tag;

        public VersionTag(long version, String tag) {
            this.version = version;
            this.tag = tag;
        }

        public long getVersion() {
            return version;
        }

        public String getTag() {
            return tag;
        }
    }

    public static String defaultHash() {
        return hashVersions(1L, 1L, 1L, 1L, 1L);
    }

    /**
     * Example: with all versions at 1, the hashed string is "1/1/1/1/1". The argument order fixes
     * the field order inside that string.
     */
    public static String hashVersions(long nickname, long avatar, long cover, long phone, long email) {
        //    ncV   / avaV    / cover / phoneV  / emailV
        String data = nickname + "/" + avatar + "/" + cover + "/" + phone + "/" + email;
        return MD5.hex(data);
    }

    /**
     * Builds the same "version/tag" form that parseVersion splits apart.
     */
    public static String makeTag(long version, String tag)
    {
        return version + "/" + tag;
    }

    public static String profileHash(Attachment attachment) {
        return hashVersions(attachment.getNicknameVersion(),
                attachment.getAvatarVersion(),
                attachment.getCoverVersion(),
                attachment.getPhoneVersion(),
                attachment.getEmailVersion());
    }
}

package com.cylevel.youchat.spam;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a spam report is about: the sender's JID, the name shown in the dialog and the reported
 * message text (null when a user is reported from the profile). SpamReportDialog keeps it in its
 * arguments under "SPAM_DATA".
 */
public class SpamData implements Parcelable {

    private final String userJid;
    private final String userName;
    private final String message;

    public SpamData(String userJid, String userName, String message) {
        this.userJid = userJid;
        this.userName = userName;
        this.message = message;
    }

    /**
     * The read order must match writeToParcel: userJid, userName, message.
     */
    private SpamData(Parcel in) {
        userJid = in.readString();
        userName = in.readString();
        message = in.readString();
    }

    public String getUserJid() {
        return userJid;
    }

    public String getUserName() {
        return userName;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userJid);
        dest.writeString(userName);
        dest.writeString(message);
    }

    public static final Parcelable.Creator<SpamData> CREATOR = new Parcelable.Creator<SpamData>() {
        @Override
        public SpamData createFromParcel(Parcel in) {
            return new SpamData(in);
        }

        @Override
        public SpamData[] newArray(int size) {
            return new SpamData[size];
        }
    };
}

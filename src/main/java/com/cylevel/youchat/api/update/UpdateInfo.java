/*
 * Holds the server's description of the latest app release, parsed from a JSON object in the
 * constructor. The update checks are answered from those fields: isDeprecated compares the
 * deprecation timestamp with the current time, and getDownloadMessage uses the application context
 * to pick a localized text by build type.
 */
package com.cylevel.youchat.api.update;

import android.content.Context;

import com.cylevel.youchat.App;
import com.cylevel.youchat.R;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateInfo {
    private int versionCode;
    private String storeUrl;
    private boolean mandatory;
    private Date deprecationDate;
    private int buildType;
    private String downloadLink;

    /**
     * The keys currentVersionCode, mandatory, deprecationDate, buildType and downloadLink are
     * required, and any one missing throws JSONException; storeUrl is optional and stays null when
     * absent.
     */
    public UpdateInfo(JSONObject jsonObject) throws JSONException {
        setVersionCode(jsonObject.getInt("currentVersionCode"));
        setMandatory(jsonObject.getBoolean("mandatory"));
        // The timestamp is taken as milliseconds since the epoch; a value of 0 gives a 1970 date,
        // so isDeprecated returns true.
        setDeprecationDate(new Date(jsonObject.getLong("deprecationDate")));
        // Only build types 1, 2 and 3 are stored; any other value leaves buildType at 0.
        switch (jsonObject.getInt("buildType")) {
            case 1:
                setBuildType(1);
                break;

            case 2:
                setBuildType(2);
                break;

            case 3:
                setBuildType(3);
                break;
        }
        setDownloadLink(jsonObject.getString("downloadLink"));

        if (jsonObject.has("storeUrl")) setStoreUrl(jsonObject.getString("storeUrl"));
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setBuildType(int buildType) {
        this.buildType = buildType;
    }

    public void setDownloadLink(String downloadLink) {
        this.downloadLink = downloadLink;
    }

    public void setDeprecationDate(Date deprecationDate) {
        this.deprecationDate = deprecationDate;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public String getDownloadLink() {
        return downloadLink;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setStoreUrl(String storeUrl) {
        this.storeUrl = storeUrl;
    }

    public String getDownloadMessage() {
        Context context = App.getAppContext();
        switch (buildType) {
            case 1:
                return context.getString(R.string.main_chat_activity_downloading_new_version_message_app_mart);
            case 2:
                return context.getString(R.string.main_chat_activity_downloading_new_version_message_google_play);
            case 3:
                return context.getString(R.string.main_chat_activity_downloading_new_version_message_wandoujia_store);
            // A buildType of 0, left by an unrecognized JSON value, lands here.
            default:
                return context.getString(R.string.who_unknown);
        }
    }

    public String getStoreUrl() {
        return storeUrl;
    }

    public boolean isDeprecated() {
        Date currentDate = new Date();
        // The comparison is strict, so a current time equal to the deprecation instant to the
        // millisecond returns false.
        return currentDate.after(deprecationDate);
    }

    public boolean isMandatory() {
        return mandatory;
    }
}

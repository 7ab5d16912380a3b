/*
 * Saves the user's order of service links as one JSON string in ServicesLinksPreferences and reads
 * it back. saveLinks writes an array of objects, with the index under pos and the enum constant
 * under url. loadLinks turns each url entry back into a constant by name and keeps the array
 * order.
 */
package com.cylevel.youchat.serviceslinks.domain;

import android.util.Log;

import com.cylevel.youchat.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ServicesLinksLocalStore {
    private static final String TAG = "b";

    private ServicesLinksPreferences preferences;

    ServicesLinksLocalStore ( ServicesLinksPreferences preferences) {
        this.preferences = preferences;
    }

    public ServicesLinksPreferences getPreferences() {
        return preferences;
    }

    void saveLinks( List<ServicesLinks> servicesLinks) {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < servicesLinks.size(); i++) {
            try {
                final JSONObject jsonObject = new JSONObject();
                jsonObject.put("pos", i);
                // org.json writes the enum through toString, which gives the constant name such as
                // ADX rather than the address; loadLinks passes that name to valueOf.
                jsonObject.put("url", servicesLinks.get(i));
                jsonArray.put(jsonObject);

            } catch (JSONException e) {
                // A failed entry is logged and left out, so the saved array can be shorter than
                // the input list.
                Log.e(TAG, "Unable to create json. ", e);
            }
        }
        final String json = jsonArray.toString();
        preferences.setLinksJson(json);
    }

    List<ServicesLinks> loadLinks() {
        final List<ServicesLinks> links = new ArrayList<>();

        final String json = preferences.getLinksJson();
        // With no saved JSON this returns an empty list, which the repository replaces with its
        // defaults.
        if (StringUtils.isEmpty(json)) {
            return links;
        }
        try {
            final JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                final JSONObject jsonObject = jsonArray.getJSONObject(i);

                final String servicesLinkUrl = jsonObject.getString("url");

                // Each stored name must match a ServicesLinks constant. pos is never read, so
                // array order alone restores the sequence.
                final ServicesLinks store = ServicesLinks.valueOf(servicesLinkUrl);

                links.add(store);
            }
        } catch (JSONException e) {
            // A parse failure partway through returns the constants read before it.
            Log.e(TAG, "Unable to parse json. ", e);
        }
        return links;
    }
}

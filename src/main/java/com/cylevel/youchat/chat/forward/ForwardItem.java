/*
 * Parses a forward payload into typed items. mediaType picks the subclass, each entry of urls
 * becomes one item stamped with orig, and all items share one sibling list.
 */
package com.cylevel.youchat.chat.forward;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ForwardItem {

	private static final String TAG = "a";
	protected String url;
	protected String origin;
	protected List<ForwardItem> siblings;

	/**
	 * Returns only the last item built. It returns null when urls is empty or mediaType is neither
	 * media nor file. The cast to T is unchecked, so a mismatched T fails at the call site.
	 */
	public static <T extends ForwardItem> T parse(JSONObject jMsg) throws JSONException {
		final String itemType = jMsg.getString("mediaType");
		final JSONArray urls = jMsg.getJSONArray("urls");

		final String orig = jMsg.getString("orig");
		ForwardItem forwardItem = null;


		final ArrayList<ForwardItem> forwardItems = new ArrayList<>(urls.length());
		for (int i = 0; i < urls.length(); i++) {
			final JSONObject obj = urls.getJSONObject(i);

			switch (itemType) {
				case "media": {
					forwardItem = new MediaForwardItem(obj);
				}
				break;
				case "file": {
					forwardItem = new FileForwardItem(obj);
				}
				break;
				default:
					Log.e(TAG, "Unsupported forward item type");
					continue;
			}
			forwardItem.origin = orig;
			forwardItems.add(forwardItem);
			// Every item gets the same list instance, so each later add is visible through the
			// siblings of earlier items.
			forwardItem.siblings = forwardItems;
		}
		return (T) forwardItem;
	}

	public List<ForwardItem> getSiblings() {
		return siblings;
	}

	public String getOrigin() {
		return origin;
	}

	public String getUrl() {
		return url;
	}
}

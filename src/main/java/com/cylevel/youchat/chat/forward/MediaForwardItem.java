/*
 * Forwarded media entry that carries only the url read from its JSON object.
 */
package com.cylevel.youchat.chat.forward;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaForwardItem extends ForwardItem {

	public MediaForwardItem(JSONObject jMsg) throws JSONException {
		url = jMsg.getString("url");
	}

}

/*
 * Holds one forwarded file entry read from a JSON object: the inherited url plus MIME type, size
 * and token. If any of these keys is missing, the constructor throws JSONException.
 */
package com.cylevel.youchat.chat.forward;

import org.json.JSONException;
import org.json.JSONObject;

public class FileForwardItem extends ForwardItem {

	private String mimeType;
	private String token;
	private long size;

	public FileForwardItem(JSONObject jMsg) throws JSONException {
		url = jMsg.getString("url");
		mimeType = jMsg.getString("mime_type");
		size = jMsg.getLong("size");
		token = jMsg.getString("token");
	}

	public long getSize() {
		return size;
	}

	public String getToken() {
		return token;
	}

	public String getMimeType() {
		return mimeType;
	}
}

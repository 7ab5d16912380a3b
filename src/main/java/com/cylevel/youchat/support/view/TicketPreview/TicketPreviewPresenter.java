/*
 * Actions the preview screen asks of its presenter: start on each fragment start, pull-to-refresh,
 * sending text with an optional image, and loading newer messages.
 */
package com.cylevel.youchat.support.view.TicketPreview;

import android.content.Context;

import com.cylevel.youchat.callback.ResultCallback;
import com.cylevel.youchat.support.model.SupportTicketMessage;

import java.io.File;
import java.util.List;

public interface TicketPreviewPresenter {
	
	void refresh();
	
	void start(Context context);
	
	boolean sendMessage(String message, File image);
	
	void loadMessages(ResultCallback<List<SupportTicketMessage>> callback);
}

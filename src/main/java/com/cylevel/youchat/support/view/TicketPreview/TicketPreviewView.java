/*
 * Operations the presenter calls on the preview screen, which TicketPreviewFragment implements;
 * isActive lets late asynchronous callbacks skip a screen that is gone.
 */
package com.cylevel.youchat.support.view.TicketPreview;

import com.cylevel.youchat.support.model.SupportTicketMessage;
import com.cylevel.youchat.support.presenter.ViewContract;

import java.util.List;

public interface TicketPreviewView extends ViewContract {
	
	void setPresenter(TicketPreviewPresenter presenter);
	
	void notifyMessageInserted(int position);
	
	void showError(String errorMessage);
	
	void showMessages(List<SupportTicketMessage> messageList);
	
	void setTitle(String title);
	
	void stopRefreshing();
	
	boolean isActive();
}

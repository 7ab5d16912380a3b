/*
 * Sits between one Ticket and a TicketPreviewView. start loads the ticket's messages and shows
 * them. It then loads older messages when the ticket has none, or newer ones when a reply is
 * pending. A ticket status of 0 acts as a gate: refresh only stops the spinner, while loadMessages
 * and sendMessage show the ticket_sync error. Each asynchronous result is moved to the main thread
 * and dropped when the view is no longer active. context is set only in start, so the error paths
 * need start to have run first.
 */
package com.cylevel.youchat.support.view.TicketPreview;

import android.content.Context;

import com.cylevel.youchat.R;
import com.cylevel.youchat.callback.ResultCallback;
import com.cylevel.youchat.support.model.SupportTicketMessage;
import com.cylevel.youchat.support.model.Ticket;
import com.cylevel.youchat.util.ThreadUtils;

import java.io.File;
import java.util.List;

class TicketPreviewPresenterImpl implements TicketPreviewPresenter {
	/**
	 * Null until start runs. Every showError call here reads strings through it.
	 */
	private Context context;
	private TicketPreviewView view;
	private Ticket ticket;
	private List<SupportTicketMessage> messages;

	/**
	 * Binds itself to the view and hands the view to the ticket, which refreshPreview shows the
	 * messages on. messages keeps the list the ticket returned here.
	 */
	public TicketPreviewPresenterImpl(TicketPreviewView view, Ticket ticket) {
		this.view = view;
		this.ticket = ticket;
		this.messages = ticket.getMessages();
		view.setPresenter(this);
		ticket.setPresenter(view);
	}

	@Override
	public void refresh() {
		// With status 0 nothing is loaded; the spinner is just stopped.
		if(this.ticket.getStatus() == 0){
			this.view.stopRefreshing();
		}else {
			// Pull-to-refresh asks the ticket for older messages. A null result shows the generic
			// error, and anything else stops the spinner.
			this.ticket.loadOlderMessages(new ResultCallback<List<SupportTicketMessage>>() {
				@Override
				public void onResult(final List<SupportTicketMessage> result) {
					ThreadUtils.runOnMainThread(new Runnable() {
						@Override
						public void run() {
							if(view.isActive() == false) {
								return;
							}

							if(result == null){
								view.showError(context.getString(R.string.error_generic));
							}else{
								view.stopRefreshing();
							}
						}
					});
				}
			});
		}
	}

	@Override
	public void start(Context context) {
		this.context = context;
		ResultCallback<List<SupportTicketMessage>> callback = new ResultCallback<List<SupportTicketMessage>>() {
			@Override
			public void onResult(final List<SupportTicketMessage> result) {
				ThreadUtils.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						if(view.isActive() == false) {
							return;
						}
						if(result == null){
							view.showError(TicketPreviewPresenterImpl.this.context.getString(R.string.error_generic));
						}else{
							// Shows the messages field, the list taken from the ticket in the
							// constructor, not result. result is only checked for null.
							view.showMessages(messages);

							// When the ticket has no messages, older ones are fetched through
							// refresh. Otherwise, newer messages are fetched only if a reply is
							// pending.
							if(ticket.getMessages().size() == 0) {
								refresh();
							} else if(ticket.hasPendingReply()){
								ticket.loadNewerMessages(new ResultCallback<List<SupportTicketMessage>>() {
									@Override
									public void onResult(final List<SupportTicketMessage> list) {
										ThreadUtils.runOnMainThread(new Runnable() {
											@Override
											public void run() {
												if(view.isActive() == false) {
													return;
												}
												view.showMessages(list);
											}
										});
									}
								});
							}
						}
					}
				});
			}
		};
		this.ticket.loadMessages(callback);
		this.view.setTitle(this.ticket.getSubject());
		// For a ticket with non-zero status, a set member-read flag is cleared each time the
		// screen starts.
		if(this.ticket.getStatus() != 0 && this.ticket.isMemberRead()){
			this.ticket.setMemberRead(false);
		}
	}

	@Override
	public void loadMessages(ResultCallback<List<SupportTicketMessage>> callback) {
		if(this.ticket.getStatus() == 0){
			this.view.showError(this.context.getString(R.string.ticket_sync));
			return;
		}
		// The callback goes to the ticket unchanged. The fragment's callback moves to the main
		// thread itself.
		this.ticket.loadNewerMessages(callback);
	}

	@Override
	public boolean sendMessage(String message, File image) {
		if(this.ticket.getStatus() == 0){
			this.view.showError(this.context.getString(R.string.ticket_sync));
			return false;
		}
		SupportTicketMessage newMessage;
		if(image != null){
			// An empty string marks "no attachment", which the adapter's StringUtils.isEmpty check
			// turns into hidden download views.
			newMessage = SupportTicketMessage.create(message, image.getPath());
		}else{
			newMessage = SupportTicketMessage.create(message, "");
		}
		this.ticket.addMessage(newMessage);
		// The index passed is the last position of messages; the fragment ignores it and scrolls
		// to its own last row.
		this.view.notifyMessageInserted(this.messages.size() - 1);
		return true;
	}
}

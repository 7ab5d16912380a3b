/*
 * Shows a ticket's messages in a RecyclerView with a compose bar under it, and turns user actions
 * into presenter calls. Pull-to-refresh calls presenter.refresh. Settling at the bottom of the
 * list calls presenter.loadMessages for newer messages. The send button passes the trimmed text
 * plus an optional picked image. The presenter answers through the TicketPreviewView methods,
 * which update the adapter, the refresh spinner and the toolbar title. An image is picked with the
 * FishBun album, and its path comes back through onActivityResult into attachmentPath.
 * setPresenter must run before onStart, because onStart and every listener dereference presenter.
 */
package com.cylevel.youchat.support.view.TicketPreview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cylevel.youchat.App;
import com.cylevel.youchat.R;
import com.cylevel.youchat.callback.ResultCallback;
import com.cylevel.youchat.support.model.SupportTicketMessage;
import com.cylevel.youchat.util.ResourceUtils;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.ThreadUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class TicketPreviewFragment extends Fragment implements TicketPreviewView {
	
	/**
	 * Assigned by setPresenter, which the presenter's constructor calls. It stays null until then.
	 */
	private TicketPreviewPresenter presenter;
	
	/**
	 * Static, so one value is shared by every instance and survives fragment recreation. It holds
	 * the last fully visible position seen at the previous scroll state change, so a bottom load
	 * needs two state changes in a row at the last item. Example with 10 items: a drag starts at
	 * position 5, settles at 7 and goes idle at 9, so nothing loads because the stored value was
	 * 7. A second pull at the bottom records 9 on drag, then idle at 9 triggers the load.
	 */
	private static int lastVisiblePosition;
	
	private SwipeRefreshLayout refreshLayout;
	private TicketMessageAdapter adapter;
	private RecyclerView messageList;
	ProgressBar progressBar;
	
	/**
	 * Null means no attachment. onActivityResult sets it, and every send attempt clears it,
	 * whether or not the send succeeded.
	 */
	private String attachmentPath = null;
	/**
	 * Blocks overlapping newer-message loads. It is set before the request and reset on the main
	 * thread when the callback returns.
	 */
	private boolean loadingMore = false;
	
	private ImageView sendButton;
	private ImageView attachButton;
	private EditText messageInput;
	
	/**
	 * Called from onCreateView after the list is set up. The text watcher refers to sendButton,
	 * which is assigned further down; this works only because the watcher runs on later text
	 * changes.
	 */
	private void initViews(View view){
		this.messageInput = (EditText) view.findViewById(R.id.messageInput);
		this.messageInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, 
					int count, int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, 
					int before, int count) {
				// Whitespace-only input keeps send disabled. Clickability is set before the getContext()
				// check, so it still changes when the color update is skipped.
				if(s.toString().trim().length() > 0) {
					sendButton.setClickable(true);
					if(TicketPreviewFragment.this.getContext() == null){
						return;
					}
					sendButton.setColorFilter(android.support.v4.content.ContextCompat.getColor(TicketPreviewFragment.this.getContext(), R.color.support_ticket_open));
				}else{
					sendButton.setClickable(false);
					if(TicketPreviewFragment.this.getContext() == null){
						return;
					}
					sendButton.setColorFilter(android.support.v4.content.ContextCompat.getColor(TicketPreviewFragment.this.getContext(),
							R.color.support_ticket_edit_background));
				}
			}
		});
		
		this.sendButton = (ImageView) view.findViewById(R.id.send_button);
		this.sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only trimmed text is sent. The watcher already keeps whitespace-only input from
				// enabling the button.
				String message = messageInput.getText().toString().trim();
				boolean status;
				if(attachmentPath != null) {
					status = presenter.sendMessage(message, new File(attachmentPath));
				}else{
					status = presenter.sendMessage(message, null);
				}
				// The input is cleared only when the presenter accepts the message; it returns
				// false while the ticket status is 0. The attachment and its icon are reset in
				// both cases.
				if(status){
					messageInput.getText().clear();
				}
				attachmentPath = null;
				attachButton.setImageResource(R.drawable.ic_attach_media);
			}
		});
		// Send starts disabled and becomes clickable only once non-whitespace text is typed. An
		// image alone therefore cannot be sent from this button.
		this.sendButton.setClickable(false);
		
		this.attachButton = (ImageView) view.findViewById(R.id.attach_button);
		this.attachButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openAttachmentPicker();
			}
		});
	}
	
	/**
	 * Drops anything from "?" on, then takes the text after the last ".", cuts it at the first "%"
	 * or "/", and lowercases it. It returns null when there is no dot at all. Example:
	 * "dir/photo.JPG?size=2" becomes "dir/photo.JPG", then "JPG", then "jpg".
	 */
	private static String getFileExtension(String file){
		String extension = "";
		
		if (file.indexOf("?") > -1) {
			file = file.substring(0, file.indexOf("?"));
		}
		if (file.lastIndexOf(".") == -1) {
			return null;
		} else {
			extension = file.substring(file.lastIndexOf(".")+1);
			if (extension.indexOf("%") > -1) {
				extension = extension.substring(0, extension.indexOf("%"));
			}
			if (extension.indexOf("/") > -1) {
				extension = extension.substring(0, extension.indexOf("/"));
			}
			return extension.toLowerCase();
		}
	}
	
	static TicketPreviewFragment newInstance() {
		return new TicketPreviewFragment();
	}
	
	/**
	 * Opens the album for a single still image (no video, no camera) in a two-column grid,
	 * coloured with the app's primary colours. The chosen path is handled in onActivityResult
	 * under Define.ALBUM_REQUEST_CODE.
	 */
	private void openAttachmentPicker(){
		com.sangcomz.fishbun.FishBun.with(this)
				.setActionBarColor(ResourceUtils.getColor(getContext(), R.color.colorPrimary),
						ResourceUtils.getColor(getContext(), R.color.colorPrimaryDark))
				.exceptVideo()
				.setCamera(false)
				.setPickerCount(1)
				.setPickerSpanCount(2)
				.startAlbum();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		final View view = inflater.inflate(R.layout.fragment_ticket, container, false);
		this.refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_to_refresh_layout);
		this.progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The presenter ends the spinner through stopRefreshing or showError.
				presenter.refresh();
			}
		});
		this.messageList = (RecyclerView) view.findViewById(R.id.message_list_recycler);
		
		final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
		this.messageList.setLayoutManager(layoutManager);
		
		this.adapter = new TicketMessageAdapter(getContext());
		this.messageList.setAdapter(this.adapter);

		this.messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// This is -1 when no item is fully visible, which never equals the last index of a
				// non-empty list.
				final int POS = layoutManager.findLastCompletelyVisibleItemPosition();
				
				// Load newer messages when an idle list stays scrolled to its last item
				if(newState == 0 && lastVisiblePosition == POS && POS == TicketPreviewFragment.this.adapter.getItemCount() - 1 && !TicketPreviewFragment.this.loadingMore){
					// The flag is raised before the asynchronous call, so further idle events at
					// the bottom are ignored until the result arrives.
					TicketPreviewFragment.this.loadingMore = true;
					TicketPreviewFragment.this.progressBar.setVisibility(View.VISIBLE);
					TicketPreviewFragment.this.messageList.scrollToPosition(TicketPreviewFragment.this.adapter.getItemCount() - 1);
					TicketPreviewFragment.this.presenter.loadMessages(new ResultCallback<List<SupportTicketMessage>>() {
						@Override
						public void onResult(final List<SupportTicketMessage> result) {
							ThreadUtils.runOnMainThread(new Runnable() {
								@Override
								public void run() {
									// A null result counts as a failed load, so nothing is
									// redrawn. In both branches loadingMore is reset so a later
									// scroll can try again.
									if(result == null){
										if(isAdded()) {
											progressBar.setVisibility(View.GONE);
										}
									}else{
										TicketPreviewFragment.this.adapter.notifyDataSetChanged();
										progressBar.setVisibility(View.GONE);
									}
									loadingMore = false;
								}
							});
						}
					});
				}
				// Recorded after every state change, whether or not a load started, so the next
				// change compares against it.
				lastVisiblePosition = POS;
			}
			
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
			}
		});
		
		initViews(view);
		
		return view;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful album result is handled. The first returned path becomes the
		// attachment, and Glide shows it center-cropped in the attach button as a preview until
		// the next send resets the icon.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == com.sangcomz.fishbun.define.Define.ALBUM_REQUEST_CODE) {
				ArrayList<String> path = data.getStringArrayListExtra(com.sangcomz.fishbun.define.Define.INTENT_PATH);
				if(path != null && path.size() > 0) {
					attachmentPath = path.get(0);
					com.bumptech.glide.DrawableRequestBuilder requestCreator = com.bumptech.glide.Glide.with(this).load(path.get(0));
					requestCreator.centerCrop();
					requestCreator.into(attachButton);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void setPresenter(TicketPreviewPresenter presenter) {
		this.presenter = presenter;
	}

	@Override
	public void notifyMessageInserted(int position) {
		// position is not used. The adapter is refreshed as a whole and the list is moved to index
		// getItemCount() - 1, the last message.
		this.adapter.notifyDataSetChanged();
		this.messageList.scrollToPosition(this.adapter.getItemCount() - 1);
	}

	@Override
	public void showError(String errorMessage) {
		if(getView() != null) {
			// The refresh indicator is also stopped, so a failed
			// refresh does not keep spinning.
			Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_SHORT).show();
		}
        this.refreshLayout.setRefreshing(false);
	}

	/**
	 * setMessages stores this very list object rather than a copy, so later changes to it appear
	 * on the next notifyDataSetChanged.
	 */
	@Override
	public void showMessages(List<SupportTicketMessage> messageList) {
		this.adapter.setMessages(messageList);
		this.messageList.scrollToPosition(this.adapter.getItemCount() - 1);
	}

	/**
	 * The toolbar belongs to the activity's layout, so it is looked up through getActivity(). The
	 * call is skipped when the fragment is detached.
	 */
	@Override
	public void setTitle(String title) {
		if(getActivity() == null){
			return;
		}
		Toolbar toolbarTop = (Toolbar) getActivity().findViewById(R.id.toolbar);
	    toolbarTop.setTitle(title);
	}

	@Override
	public void onStart() {
		super.onStart();
        // presenter.start runs on every onStart call, so setPresenter must already have happened. The
        // activity creates the presenter in its onCreate.
        this.presenter.start(getContext());
	}
	
	@Override
	public void showLoading() {
		this.refreshLayout.setRefreshing(true);
	}

	@Override
	public void hideLoading() {
		stopRefreshing();
	}

	/**
	 * The adapter is redrawn as well, so messages that arrived during a refresh become visible.
	 * hideLoading relies on this too.
	 */
	@Override
	public void stopRefreshing(){
		this.refreshLayout.setRefreshing(false);
		this.adapter.notifyDataSetChanged();
	}
	
	/**
	 * Presenter callbacks check this before touching the view, so results that arrive after the
	 * fragment has left its activity are dropped.
	 */
	@Override
	public boolean isActive() {
	    return isAdded();
	  }
	
	/**
	 * Uses two row layouts: view type 1 (outgoing) for the user's own messages and 0 (incoming)
	 * for the rest. getItemViewType and onCreateViewHolder must agree on these numbers.
	 */
	private static class TicketMessageAdapter extends RecyclerView.Adapter<TicketMessageAdapter.MessageViewHolder> {
		/**
		 * Static cache of the R.string.who_you text, filled the first time one of the user's own
		 * messages is bound. Every adapter instance shares it.
		 */
		private static String youLabel = null;
		
		/**
		 * 24-hour time with no date, for example 14:05. One instance is shared by every row.
		 */
		private static DateFormat timeFormat = new SimpleDateFormat("HH:mm");

		static class MessageViewHolder extends RecyclerView.ViewHolder {
			TextView timeView;
			TextView authorView;
			TextView messageView;
			TextView downloadText;
			ImageView downloadImage;
			public MessageViewHolder(View itemView) {
				super(itemView);
				ImageView avatarView = (ImageView) itemView.findViewById(R.id.avatar);
				this.timeView = (TextView) itemView.findViewById(R.id.time_textView);
				this.authorView = (TextView) itemView.findViewById(R.id.author_textView);
				this.messageView = (TextView) itemView.findViewById(R.id.message_textView);
				this.downloadText = (TextView) itemView.findViewById(R.id.download_textView);
				this.downloadImage = (ImageView) itemView.findViewById(R.id.download_imageView);
			}
		}

		private Context context;
		/**
		 * Starts empty, so the list shows zero rows until showMessages supplies the ticket's list.
		 */
		private List<SupportTicketMessage> messages = new ArrayList<>();

		public TicketMessageAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getItemCount() {
			return this.messages.size();
		}

		@Override
		public void onBindViewHolder(MessageViewHolder holder, int position) {
			final SupportTicketMessage message = this.messages.get(position);
			holder.messageView.setText(message.getMessage());
			holder.timeView.setText(timeFormat.format(message.getDate()));
			
			if(message.isMine()){
				if(youLabel != null) {
					holder.authorView.setText(youLabel);
				}else {
					youLabel = this.context.getResources().getString(R.string.who_you);
					holder.authorView.setText(youLabel);
				}
			}else{
				holder.authorView.setText(message.getReplierName());
			}
			
			// Holders are recycled, so both branches set visibility explicitly. Otherwise a row
			// without an attachment could keep the download views of an earlier row.
			if(StringUtils.isEmpty(message.getAttachment())){
				holder.downloadText.setVisibility(View.GONE);
				holder.downloadImage.setVisibility(View.GONE);
			}else{
				holder.downloadText.setVisibility(View.VISIBLE);
				holder.downloadImage.setVisibility(View.VISIBLE);
				// One listener serves both the icon and the text. The MIME type is guessed from
				// the attachment's extension; MimeTypeMap gives null for an unknown one.
				// FLAG_ACTIVITY_NEW_TASK is required because the intent starts from the
				// application context rather than an activity. When no app can open it, a toast is
				// shown.
				android.view.View.OnClickListener listener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						MimeTypeMap myMime = MimeTypeMap.getSingleton();
						Intent newIntent = new Intent(Intent.ACTION_VIEW);
						String mimeType = myMime.getMimeTypeFromExtension(getFileExtension(message.getAttachment()));
						newIntent.setDataAndType(Uri.parse(message.getAttachment()), mimeType);
						newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							App.getAppContext().startActivity(newIntent);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(App.getAppContext(), R.string.error_incorrect_data, Toast.LENGTH_LONG).show();
						}
					}
				};
				holder.downloadImage.setOnClickListener(listener);
				holder.downloadText.setOnClickListener(listener);
			}
		}

		/**
		 * Replaces the list reference and redraws every row.
		 */
		void setMessages(List<SupportTicketMessage> newMessages){
			this.messages = newMessages;
			notifyDataSetChanged();
		}

		@Override
		public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = null;
			switch (viewType) {
				case 0:
					view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_support_ticket_message_incoming, parent, false);
					break;
				case 1:
					view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_support_ticket_message_outgoing, parent, false);
					break;
			}
			return new MessageViewHolder(view);
		}

		@Override
		public int getItemViewType(int position) {
			SupportTicketMessage item = this.messages.get(position);
			boolean mine = item.isMine();
			return mine?1:0;
		}
	}
}

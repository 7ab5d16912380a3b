/*
 * Assembles a DeleteFacade for one chat by handing it five callbacks built over shared
 * collaborators. They are a Realm transaction that removes the message locally, an HTTP request
 * that deletes it on the server, a worker enqueue, a batch media deletion and a lookup of the
 * archive id. Collaborators are set only through the nested Builder, so each one the callbacks use
 * must be set before buildChat runs.
 */
package com.cylevel.youchat.chat.session;

import android.util.Log;

import androidx.arch.core.util.Function;

import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.api.http.ChatApiService;
import com.cylevel.youchat.api.http.MediaApi;
import com.cylevel.youchat.api.http.ResponseCallback;
import com.cylevel.youchat.chat.delete.DeleteFacade;
import com.cylevel.youchat.chat.delete.DeleteRequest;
import com.cylevel.youchat.chat.delete.Result;
import com.cylevel.youchat.chat.domain.delete.DeleteType;
import com.cylevel.youchat.chat.holder.Placeholder;
import com.cylevel.youchat.chat.send.MessageBuilder;
import com.cylevel.youchat.messages.paging.WorkerProvider;
import com.cylevel.youchat.messenger.domain.workers.MessageDeleteItem;
import com.cylevel.youchat.realmthread.DefaultRealmThread;
import com.cylevel.youchat.realmthread.RealmFunction;
import com.cylevel.youchat.util.BinaryFunction;

import io.realm.Realm;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class ChatManager implements ChatHandler {

	private static final String TAG = "b";
	private ChatApiService httpClient;
	private DefaultRealmThread realmExecutor;
	private Placeholder forwardItems;
	private MessageBuilder messageBuilder;
	private MediaApi batchHttpClient;
	private ChatRemover remover;

	private BinaryFunction<String, String, Void> createRemoveCallback(final String ownerId) {
		return new BinaryFunction<String, String, Void>() {
			@Override
			public Void apply(String chatId, String uid) {
				// Runs ChatRemover.deleteMessage inside a write transaction on the Realm executor,
				// which its deleteFromRealm calls need. The callback itself returns null.
				realmExecutor.executeTransaction(new Realm.Transaction() {
					@Override
					public void execute(Realm realm) {
						remover.deleteMessage(realm, chatId, uid);
					}
				});
				return null;
			}
		};
	}

	private Function<String, String> createArchiveIdReader() {
		return new Function<String, String>() {
			@Override
			public String apply(final String uid) {
				try {
					// Waits for the query result from the Realm executor. If that fails, it logs
					// and returns null, the same value a missing message gives.
					return realmExecutor.execute(new RealmFunction<String>() {
						@Override
						public String apply(Realm realm) {
							return remover.findArchiveId(realm, uid);
						}
					});
				} catch (ExecutionException | InterruptedException e) {
					Log.e(TAG, "ArchiveId read failed", e);
					return null;
				}
			}
		};
	}

	private BinaryFunction<String, DeleteType, Result<Void>> createDeleteCallback(final String ownerId) {
		return new BinaryFunction<String, DeleteType, Result<Void>>() {
			@Override
			public Result<Void> apply(String uid, DeleteType deleteType) {
				// A one-element array lets the anonymous callback store a value the enclosing
				// method can read.
				final Result[] result = new Result[1];
				httpClient.new DeleteMessagesRequest(ownerId, uid, deleteType, new ResponseCallback<Boolean>() {
					@Override
					public void onError(ApiError error) {
						result[0] = new Result<>(error);
					}

					@Override
					public void onSuccess(Boolean data) {
						result[0] = new Result<Void>(null);
					}
				}).execute();
				// This is read right after execute returns, so it holds a result only if the
				// callback ran before then; otherwise the caller gets null.
				return result[0];
			}
		};
	}

	private Function<List<String>, Boolean> createBatchDeleter() {
		return new Function<List<String>, Boolean>() {
			@Override
			public Boolean apply(List<String> contacts) {
				// Starts as false, so a callback that has not run by return time reports failure.
				final Boolean[] result = new Boolean[]{false};
				batchHttpClient.new DeleteMediaTask(contacts, new ResponseCallback<Boolean>() {
					@Override
					public void onError(ApiError error) {
						result[0] = false;
					}

					@Override
					public void onSuccess(Boolean data) {
						result[0] = data;
					}
				}).execute();
				return result[0];
			}
		};
	}

	private Function<DeleteRequest, Boolean> createPostUpdate() {
		return new Function<DeleteRequest, Boolean>() {
			@Override
			public Boolean apply(DeleteRequest deleteRequest) {
				final MessageDeleteItem messageDeleteItem = MessageDeleteItem.fromDeleteRequest(deleteRequest);
				// Hands the deletion to the message worker queue and reports true without waiting
				// for it.
				WorkerProvider.getMessageWorker().enqueue(messageDeleteItem);
				return true;
			}
		};
	}

	public DeleteFacade buildChat(final String ownerId, final String jid) {
		DeleteFacade.Builder builder = new DeleteFacade.Builder(ownerId, jid);
		// Each builder slot gets one callback. The dispatcher removes locally, the delete
		// operation calls the server, the message filter enqueues work, the recipient filter
		// deletes media in batch and the id transformer reads the archive id.
		builder.withDispatcher(createRemoveCallback(ownerId));
		builder.withDeleteOperation(createDeleteCallback(ownerId));
		builder.withMessageFilter(createPostUpdate());
		builder.withRecipientFilter(createBatchDeleter());
		builder.withIdTransformer(createArchiveIdReader());
		return builder.build();
	}

	public static class Builder {

		/**
		 * Created eagerly. Each setter mutates this one instance and build returns it unchanged,
		 * so repeated builds return the same object.
		 */
		private ChatManager chatManager = new ChatManager();

		public Builder setBatchHttpClient(MediaApi batchHttpClient) {
			chatManager.batchHttpClient = batchHttpClient;
			return this;
		}

		public Builder setHttpClient(ChatApiService httpClient) {
			this.chatManager.httpClient = httpClient;
			return this;
		}

		public Builder setMessageBuilder(MessageBuilder messageBuilder) {
			this.chatManager.messageBuilder = messageBuilder;
			return this;
		}

		public Builder setForwardItems(Placeholder forwardItems) {
			this.chatManager.forwardItems = forwardItems;
			return this;
		}

		public Builder setRealmExecutor(DefaultRealmThread realmExecutor) {
			this.chatManager.realmExecutor = realmExecutor;
			return this;
		}

		public Builder setRemover(ChatRemover remover) {
			this.chatManager.remover = remover;
			return this;
		}

		public ChatManager build() {
			return this.chatManager;
		}
	}
}

/*
 * Gets the Firebase instance-ID token and sends it to the backend by one of two paths.
 * syncPushToken queues it as a PushTokenItem on the message worker. syncTokenTask registers it
 * through ChatApiService and also starts an instance-ID deletion, returning a task that nests both
 * results. fetchToken serves both paths and records in preferences whether fetching worked.
 * lastToken, guarded by tokenLock, stops sendTokenToServer from queuing the same token twice
 * within one process.
 */
package com.cylevel.youchat.fcm;

import android.os.AsyncTask;

import com.google.android.gms.common.util.Strings;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.cylevel.youchat.App;
import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.api.http.ChatApiService;
import com.cylevel.youchat.api.http.ResponseCallback;
import com.cylevel.youchat.messenger.domain.workers.PushTokenItem;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.util.ThreadUtils;
import com.cylevel.youchat.messages.paging.WorkerProvider;

import java.io.IOException;

public class PushTokenManager
{
	// ------------------ Статические переменные --------------------

	private static final Object tokenLock = new Object();
	/**
	 * Last token queued for upload; it is held only in memory, so after a process restart the same
	 * token is queued once more.
	 */
	private static String lastToken;

	// ------------------ Статические методы --------------------

	public static void syncPushToken()
	{
		// Without a member ID the Firebase request is skipped entirely, since there is no account
		// to attach the token to.
		if (!AppPreferences.getInstance().hasMemberId())
			return;
		fetchToken(PushTokenManager::sendTokenToServer);
	}

	private static void fetchToken(TokenCallback callback)
	{
		// The callback receives null when the task failed, the result is null or the token is
		// empty, and receives the token otherwise.
		FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {
			if (!task.isSuccessful())
			{
				handleTokenError(task.getException());
				callback.onToken(null);
				return;
			}
			InstanceIdResult result = task.getResult();
			if (result == null)
			{
				callback.onToken(null);
				return;
			}
			String token = result.getToken();
			if (StringUtils.isEmpty(token))
			{
				callback.onToken(null);
				return;
			}
			// A usable token stores true in the availability flag; handleTokenError stores false
			// only for an IOException, and other failures leave the flag unchanged.
			setTokenSynced(true);
			callback.onToken(token);
		});
	}

	private static void handleTokenError(Exception exception)
	{
		if (exception instanceof IOException)
			setTokenSynced(false);
	}

	static void sendTokenToServer(String token)
	{
		AppPreferences prefs = AppPreferences.getInstance();
		String userId = prefs.getMemberId();
		if (Strings.isEmptyOrWhitespace(userId)) return;
		if (token == null) return;
		// The check and the update share the lock, so two threads delivering the same token cannot
		// both queue it; the queuing itself runs outside the lock.
		synchronized (tokenLock)
		{
			if (token.equals(lastToken)) return;
			lastToken = token;
		}
		PushTokenItem pushTokenItem = new PushTokenItem(userId, token);
		WorkerProvider.getMessageWorker().enqueue(pushTokenItem);
	}

	private static void setTokenSynced(boolean sync)
	{
		AppPreferences prefs = AppPreferences.getInstance();
		// Preferences are saved only when the stored value actually changes.
		if (sync != prefs.isGooglePlayServicesAvailable())
		{
			prefs.setGooglePlayServicesAvailable(sync);
			prefs.saveAll();
		}
	}

	public static Task<Task<?>> syncTokenTask()
	{
		// The outer task completes with an inner task. That inner task is the deletion task alone
		// when there is no token or no registration task, and otherwise a whenAll of deletion and
		// registration. Example: a token is fetched and a member ID is present, so the result is
		// whenAll(delete, register).
		TaskCompletionSource resultSource = new TaskCompletionSource<>();
		fetchToken(token -> {
			Task deleteTask = getTokenTask();
			if (token == null)
			{
				resultSource.setResult(deleteTask);
				return;
			}
			registerToken(token).addOnCompleteListener(registerTask -> {
				if (!registerTask.isSuccessful())
				{
					resultSource.setResult(deleteTask);
					return;
				}
				Task registerResultTask = registerTask.getResult();
				if (registerResultTask == null)
				{
					resultSource.setResult(deleteTask);
					return;
				}
				resultSource.setResult(Tasks.whenAll(deleteTask, registerResultTask));
			});
		});
		return resultSource.getTask();
	}

	/**
	 * Posts to the primary handler and completes at once with the inner registration task, or with
	 * null if the member ID is gone by then. The inner task later resolves true on API success,
	 * after persisting the registered flag, or false on error.
	 */
	private static Task<Task<Boolean>> registerToken(String token)
	{
		TaskCompletionSource<Task<Boolean>> resultSource = new TaskCompletionSource<>();
		App.getPrimaryHandler().post(() -> {
			if (!AppPreferences.getInstance().hasMemberId())
			{
				resultSource.setResult(null);
				return;
			}

			TaskCompletionSource<Boolean> registerSource = new TaskCompletionSource<>();
			ChatApiService api = new ChatApiService();
			api.new RegisterPushTokenAltRequest(token, new ResponseCallback<Void>()
			{
				@Override
				public void onSuccess(Void result)
				{
					AppPreferences.getInstance().setPushTokenRegistered(true);
					AppPreferences.getInstance().saveAll();
					registerSource.setResult(true);
				}

				@Override
				public void onError(ApiError error)
				{
					registerSource.setResult(false);
				}
			}).execute();

			Task<Boolean> taskResult = registerSource.getTask();
			resultSource.setResult(taskResult);
		});
		return resultSource.getTask();
	}

	public static void deleteInstanceId(final SyncCallback callback)
	{
		// When logged out nothing is deleted, yet the callback still gets true, posted rather than
		// called inline.
		if (!App.isLoggedIn())
		{
			if (callback != null)
			{
				ThreadUtils.post(() -> callback.onSyncResult(true));
			}
			return;
		}
		new AsyncTask<Void, Void, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Void... params)
			{
				// deleteInstanceId is a blocking call, so it runs in doInBackground; any exception
				// becomes a false result for the callback.
				try
				{
					FirebaseInstanceId.getInstance().deleteInstanceId();
				}
				catch (Exception e)
				{
					return false;
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result)
			{
				if (callback != null)
				{
					callback.onSyncResult(result != null && result);
				}
			}
		}.execute();
	}

	private static Task<Boolean> getTokenTask()
	{
		TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
		deleteInstanceId(new TaskSyncCallback(source));
		return source.getTask();
	}

	// ------------------ Вложенные классы --------------------

	public interface SyncCallback
	{
		void onSyncResult(boolean result);
	}

	private interface TokenCallback
	{
		void onToken(String token);
	}
}

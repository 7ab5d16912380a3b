/*
 * Adapts a SyncCallback to a TaskCompletionSource, so a deleteInstanceId outcome completes a
 * Tasks-API task with the boolean it received.
 */
package com.cylevel.youchat.fcm;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class TaskSyncCallback implements PushTokenManager.SyncCallback
{
	private final TaskCompletionSource taskSource;

	public TaskSyncCallback(TaskCompletionSource taskSource)
	{
		this.taskSource = taskSource;
	}

	@Override
	public final void onSyncResult(boolean hasToken) {
		this.taskSource.setResult(Boolean.valueOf(hasToken));
	}
}

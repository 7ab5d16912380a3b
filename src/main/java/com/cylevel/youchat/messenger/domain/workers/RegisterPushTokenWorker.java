/*
 * Registers a push token with the chat API, but only for the member currently stored in
 * AppPreferences. doWork reads the jid and token from the input data and returns without a request
 * when the jid is empty or belongs to another member. Otherwise it executes a
 * RegisterPushTokenAltRequest whose callback records the outcome in the push-token-registered
 * preference. On error, the callback also queues the item again through enqueueAndLog. The work
 * itself always reports Result.success, whatever the request's outcome.
 */
package com.cylevel.youchat.messenger.domain.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cylevel.youchat.api.ApiError;
import com.cylevel.youchat.api.http.ChatApiService;
import com.cylevel.youchat.api.http.ResponseCallback;
import com.cylevel.youchat.messages.paging.WorkerProvider;
import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.StringUtils;

public class RegisterPushTokenWorker extends Worker {

    public RegisterPushTokenWorker(Context context, final WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {

        final PushTokenItem item = (PushTokenItem) PushTokenItem.fromWorkData(getInputData());
        final String jid = item.getJid();
        final String pushToken = item.getToken();

        // The jid must equal the stored member id exactly. For example, a token queued for a
        // member who has since been replaced by another login is dropped here.
        final boolean isCurrent = !StringUtils.isEmpty(jid)
                && jid.equals(AppPreferences.getInstance().getMemberId());
        if (!isCurrent) {
            return Result.success();
        }

        // RegisterPushTokenAltRequest is an inner class, so it has to be created through this
        // ChatApiService instance.
        final ChatApiService apiService = new ChatApiService();
        ChatApiService.RegisterPushTokenAltRequest request =
                apiService.new RegisterPushTokenAltRequest(pushToken, new ResponseCallback<Void>() {

                    @Override
                    public void onError(final ApiError error) {
                        // An error clears the registered flag and queues the item again through
                        // enqueueAndLog.
                        updatePushTokenState(false);
                        WorkerProvider.getMessageWorker().enqueueAndLog(item);
                    }

                    @Override
                    public void onSuccess(final Void response) {
                        updatePushTokenState(true);
                    }

                    // Writes and saves preferences only when the flag actually changes, so
                    // repeated successes don't cause repeated saveAll calls.
                    private void updatePushTokenState(final boolean isRegistered) {
                        final AppPreferences preferences = AppPreferences.getInstance();
                        if (isRegistered != preferences.isPushTokenRegistered()) {
                            preferences.setPushTokenRegistered(isRegistered);
                            preferences.saveAll();
                        }
                    }
                });
        request.execute();
        // Success is returned right after execute; retries rely on the callback's enqueue, not on
        // WorkManager.
        return Result.success();
    }
}

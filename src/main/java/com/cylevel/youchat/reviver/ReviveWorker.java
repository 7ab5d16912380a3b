/*
 * Runs as a WorkManager job that reconnects the XMPP connection for the stored user and then
 * schedules its own next run, forming a repeating chain. If no user name or access token is
 * stored, it ends without rescheduling, which stops the chain.
 */
package com.cylevel.youchat.reviver;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cylevel.youchat.util.AppPreferences;
import com.cylevel.youchat.util.StringUtils;
import com.cylevel.youchat.xmpp.XmppConnectionHolder;
import com.cylevel.youchat.xmpp.XmppConnectionManager;

import org.jivesoftware.smack.SmackException;

public class ReviveWorker extends Worker {

    public ReviveWorker(@NonNull Context appContext, @NonNull WorkerParameters wParams) {
        super(appContext, wParams);
    }

    @Override
    public void onStopped() {
        super.onStopped();
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        AppPreferences prefs = AppPreferences.getInstance();
        if (StringUtils.isEmpty(prefs.getUserName())
                || StringUtils.isEmpty(prefs.getAccessToken())) {
            return ListenableWorker.Result.success();
        }
        XmppConnectionManager manager =
                XmppConnectionHolder.getManager(
                        prefs.getUserName(), prefs.getAccessToken());
        try {
            manager.connect();
        } catch (SmackException ignored) {}
        ReviveSchedulerProvider.getInstance().schedule(getApplicationContext());
        return ListenableWorker.Result.success();
    }
}

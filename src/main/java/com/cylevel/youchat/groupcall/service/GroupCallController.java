/*
 * Drives the group call service from the app side. It starts the service (as a foreground service
 * on API 26 and later), binds to it to read its current GroupCall, stops it, and republishes the
 * call through LiveData. The binder saved in onServiceConnected is the only route to the service
 * object, so getCall and refreshCallNotification give nothing until that callback has run. A stop
 * that arrives before the connection is remembered in stopPending and repeated once
 * onServiceConnected runs.
 */
package com.cylevel.youchat.groupcall.service;

import android.app.ActivityManager;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.cylevel.youchat.App;
import com.cylevel.youchat.groupcall.domain.GroupCall;

public class GroupCallController {

    Context context = App.getAppContext();
    private GroupCallService.LocalBinder serviceBinder = null;
    private GroupCall call = null;
    private MutableLiveData<GroupCall> callLiveData = new MutableLiveData<>();
    private boolean bound = false;
    /**
     * stopCallService sets this flag. It is cleared there when a bound service was reached;
     * otherwise onServiceConnected repeats the stop and clears it. startCallService also clears it
     * so that a new start is not cancelled.
     */
    private boolean stopPending = false;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            serviceBinder = (GroupCallService.LocalBinder) iBinder;

            GroupCallService mService = getBoundService();
            if (mService == null) return;

            // This copies the service's call into the controller without posting it to
            // callLiveData.
            call = mService.getCall();

            if (stopPending) {
                stopCallService();
            }
            stopPending = false;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBinder = null;
        }
    };

    private boolean bindToService() {
        Intent intent= new Intent(context, GroupCallService.class);

        try {
            // bindService can throw, for example a SecurityException, and any exception counts as
            // not bound.
            bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception ex) {
            bound = false;
        }

        return bound;
    }

    private GroupCallService getBoundService() {
        if (serviceBinder == null) return null;
        return serviceBinder.getService();
    }

    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return false;

        // Integer.MAX_VALUE asks for as many running services as the system returns. A class name
        // match means the call service is alive.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (GroupCallService.class.getName().equals(service.service.getClassName()))
                return true;
        }

        return false;
    }

    public GroupCall getCall() {
        // When no service is running there is no call, so binding is skipped rather than letting
        // BIND_AUTO_CREATE create the service.
        if (!isServiceRunning())
            return null;

        if (!bound) bound = bindToService();
        if (!bound) return null;

        // Right after a fresh bind this can still be the old value, because call is only refreshed
        // when onServiceConnected arrives later.
        return call;
    }

    public void startCallService(Context context, Intent intent) {
        // A failed bind aborts the start. A successful one makes the binder arrive once the
        // service exists.
        if (!bindToService()) return;

        Intent serviceIntent = new Intent(context, GroupCallService.class);

        if (intent.getExtras() != null)
            serviceIntent.putExtras(intent.getExtras());

        // From Android O on, a service started this way must call startForeground soon, which
        // GroupCallService does when it shows a notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(serviceIntent);
        else context.startService(serviceIntent);

        stopPending = false;
    }

    public void setCall(GroupCall call) {
        this.call = call;
        this.callLiveData.postValue(this.call);
    }

    public LiveData<GroupCall> getCallLiveData() {
        return callLiveData;
    }

    public void stopCallService() {
        stopPending = true;

        GroupCallService service = getBoundService();
        if (service != null) {
            if (bound) {
                try {
                    context.unbindService(serviceConnection);
                } catch (Exception ex) {
                    // ignored
                }

                bound = false;
            }


            service.stopSelf();
            stopPending = false;
        }

        // The call is cleared and posted as null even when no service was reachable, so observers
        // still see the end.
        setCall(null);

        Intent serviceIntent = new Intent(context, GroupCallService.class);
        // stopService also covers a service that was started but is not bound here.
        context.stopService(serviceIntent);
    }

    public void refreshCallNotification() {
        GroupCallService service = getBoundService();
        if (service == null || !bound) return;

        service.refreshNotification();
    }
}

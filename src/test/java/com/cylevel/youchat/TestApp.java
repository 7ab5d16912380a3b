package com.cylevel.youchat;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.work.impl.WorkManagerImpl;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.robolectric.Shadows.shadowOf;

/**
 * The App as the phone starts it: Robolectric takes this class in App's place (a Test&lt;App&gt;
 * in the same package) because, unlike the phone, it creates none of the manifest's content
 * providers. Here each one is created before App.onCreate runs, as the phone does; among them
 * the lifecycle library's, which lets App see the process start and stop, and WorkManager's.
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        try {
            forgetEarlierApps();
            ProviderInfo[] providers = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            if (providers != null) {
                for (ProviderInfo provider : providers) {
                    @SuppressWarnings("unchecked")
                    Class<? extends ContentProvider> type =
                            (Class<? extends ContentProvider>) Class.forName(provider.name);
                    // with the manifest's entry whole (FileProvider checks its flags)
                    Robolectric.buildContentProvider(type).create(provider);
                }
            }
        } catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        validateNetwork();
        super.onCreate();
    }

    /**
     * The phone's network as Android reports it once it reaches the internet: validated, which
     * WorkManager's network constraint asks for.
     */
    private void validateNetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /**
     * Each test's app is a new process to the app, but the JVM keeps what the lifecycle and
     * WorkManager libraries set up once per process: that is undone, for the providers to set it
     * up for this app.
     */
    private static void forgetEarlierApps() throws ReflectiveOperationException {
        WorkManagerImpl.setDelegate(null);
        field(WorkManagerImpl.class, "sDefaultInstance").set(null, null);
        ((AtomicBoolean) field(Class.forName("android.arch.lifecycle.LifecycleDispatcher"), "sInitialized")
                .get(null)).set(false);
        LifecycleOwner process = ProcessLifecycleOwner.get();
        field(ProcessLifecycleOwner.class, "mStartedCounter").setInt(process, 0);
        field(ProcessLifecycleOwner.class, "mResumedCounter").setInt(process, 0);
        field(ProcessLifecycleOwner.class, "mPauseSent").setBoolean(process, true);
        field(ProcessLifecycleOwner.class, "mStopSent").setBoolean(process, true);
        field(ProcessLifecycleOwner.class, "mRegistry").set(process, new LifecycleRegistry(process));
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}

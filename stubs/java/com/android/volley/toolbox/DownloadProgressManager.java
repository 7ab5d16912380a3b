/*
 * Stand-in for the download-progress registry of the Volley variant the app was built against
 * (the served Volley, com.mcxiaoke.volley 1.0.19, has none): screens register, per URL, a weakly
 * held listener for the progress of that URL's download, and drop the URL's listeners again. The
 * served Volley's network layer measures no progress, so no listener here is ever told any.
 */
package com.android.volley.toolbox;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadProgressManager {

    /** Told the bytes done of a download out of its total. */
    public interface Listener {
        void onProgress(String url, long total, long downloaded);
    }

    private static final DownloadProgressManager INSTANCE = new DownloadProgressManager();

    private final Map<String, List<WeakReference<Listener>>> listeners = new HashMap<>();

    public static DownloadProgressManager getInstance() {
        return INSTANCE;
    }

    public synchronized void addListener(String url, WeakReference<Listener> listener) {
        List<WeakReference<Listener>> forUrl = listeners.get(url);
        if (forUrl == null) {
            forUrl = new ArrayList<>();
            listeners.put(url, forUrl);
        }
        forUrl.add(listener);
    }

    public synchronized void removeListeners(String url) {
        listeners.remove(url);
    }
}

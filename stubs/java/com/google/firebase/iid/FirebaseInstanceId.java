/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId (firebase-iid), which is not served at a
 * pre-AndroidX version. There is no Firebase service here: the instance id and the push token are
 * made on this machine, kept for the life of the process and dropped by deleteInstanceId().
 */
package com.google.firebase.iid;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final SecureRandom random = new SecureRandom();
    private String id;
    private String token;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /**
     * Completes at once with this installation's id and token, making them on first use.
     */
    public Task<InstanceIdResult> getInstanceId() {
        final String currentId;
        final String currentToken;
        synchronized (this) {
            if (token == null) {
                id = randomString(8);
                token = id + ":" + randomString(105);
            }
            currentId = id;
            currentToken = token;
        }
        TaskCompletionSource<InstanceIdResult> source = new TaskCompletionSource<>();
        source.setResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return currentId;
            }

            @Override
            public String getToken() {
                return currentToken;
            }
        });
        return source.getTask();
    }

    /**
     * Drops the id and the token; the next getInstanceId() makes new ones.
     */
    public synchronized void deleteInstanceId() throws IOException {
        id = null;
        token = null;
    }

    private String randomString(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}

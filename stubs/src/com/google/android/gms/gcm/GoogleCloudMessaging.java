// Stand-in for Google Cloud Messaging (a server): answers one registration id per sender set, derived from the senders and a UUID.
package com.google.android.gms.gcm;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    private final Map<String, String> registrationIds = new HashMap<String, String>();

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /** Registers this app for the senders; registering again for the same senders answers the same id. */
    public synchronized String register(String... senderIds) throws IOException {
        // This answers at once on any thread, unlike the real method, which blocks on the network
        // and fails with MAIN_THREAD on the UI thread.
        if (senderIds.length == 0 || TextUtils.isEmpty(senderIds[0])) {
            throw new IOException("INVALID_SENDER");
        }
        String senders = TextUtils.join(",", senderIds);
        String id = registrationIds.get(senders);
        if (id == null) {
            id = senders + ":" + UUID.randomUUID();
            registrationIds.put(senders, id);
        }
        return id;
    }
}

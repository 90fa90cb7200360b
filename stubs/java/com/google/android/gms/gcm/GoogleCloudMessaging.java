// Stand-in for Google Cloud Messaging (not available here): register issues a new registration
// id for the sender, unregister forgets it. No message is ever delivered.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;
    private String registrationId;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        registrationId = senderIds[0] + ":" + UUID.randomUUID();
        return registrationId;
    }

    public synchronized void unregister() throws IOException {
        registrationId = null;
    }
}

/*
 * Stand-in for the Play services cloud-messaging client, which cannot be had here.
 * getInstance(Context) gives the instance for a context, register(String...) registers by making
 * a token locally (a name-based UUID of the app's package and the given sender ids; nothing is
 * sent anywhere), and getMessageType(Intent) gives the message type of a received intent: "gcm"
 * unless its extra "message_type" says "send_error" or "deleted_messages".
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class GoogleCloudMessaging {
    private final String packageName;

    private GoogleCloudMessaging(String packageName) {
        this.packageName = packageName;
    }

    /** The instance for the given context. */
    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getPackageName());
    }

    /** Registration: a token made locally from the app's package and the sender ids. */
    public String register(String... senderIds) throws IOException {
        String seed = packageName + "\n" + String.join("\n", senderIds);
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** Message type of a received intent. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        if ("send_error".equals(type) || "deleted_messages".equals(type)) {
            return type;
        }
        return "gcm";
    }
}

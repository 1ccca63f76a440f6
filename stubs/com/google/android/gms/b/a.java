/*
 * Stand-in for the Play services cloud-messaging client, which cannot be had here.
 * It keeps the short name the app calls: a(Context) gives the instance for a context,
 * a(String) registers by making a token locally (a name-based UUID of the app's package and the
 * given argument; nothing is sent anywhere), and a(Intent) gives the message type of a received
 * intent: "gcm" unless its extra "message_type" says "send_error" or "deleted_messages".
 */
package com.google.android.gms.b;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class a {
    private final String packageName;

    private a(String packageName) {
        this.packageName = packageName;
    }

    /** The instance for the given context. */
    public static a a(Context context) {
        return new a(context.getPackageName());
    }

    /** Registration: a token made locally from the app's package and the argument. */
    public String a(String senderId) throws IOException {
        String seed = packageName + "\n" + senderId;
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** Message type of a received intent. */
    public String a(Intent intent) {
        String type = intent.getStringExtra("message_type");
        if ("send_error".equals(type) || "deleted_messages".equals(type)) {
            return type;
        }
        return "gcm";
    }
}

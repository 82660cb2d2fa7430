// Stand-in for the Google Play services InstanceID API: a random instance id per install (kept
// in SharedPreferences file "standin_instance_id"); tokens are "<instance id>:<hash>", the hash
// taken over instance id, sender id and scope, so each install and sender gets its own token.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class InstanceID {

    private static final String PREFS = "standin_instance_id";
    private static final String KEY_ID = "instance_id";

    private final Context appContext;

    private InstanceID(Context appContext) {
        this.appContext = appContext;
    }

    public static InstanceID getInstance(Context context) {
        Context app = context.getApplicationContext();
        return new InstanceID(app != null ? app : context);
    }

    /** Throws IOException when senderId is null or empty, as no token can be issued for it. */
    public String getToken(String senderId, String scope, Bundle extras) throws IOException {
        if (senderId == null || senderId.length() == 0) {
            throw new IOException("INVALID_SENDER: empty sender id");
        }
        String id = getId();
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((id + "|" + senderId + "|" + (scope == null ? "" : scope))
                    .getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder(id).append(':');
            for (int i = 0; i < 16; i++) {
                sb.append(String.format("%02x", hash[i]));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private String getId() {
        synchronized (InstanceID.class) {
            SharedPreferences prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String id = prefs.getString(KEY_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(KEY_ID, id).commit();
            }
            return id;
        }
    }
}

// Stand-in for the push service's instance id (its server can't be had here): a random token made
// once per install and kept in the app's preferences, handed out through a completed Task.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String TOKEN_KEY = "instance_id_token";
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        String token = Prefs.getString(TOKEN_KEY, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            Prefs.putString(TOKEN_KEY, token);
        }
        return Tasks.forResult(new InstanceIdResult(token));
    }
}

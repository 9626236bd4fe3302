/*
 * Stand-in for Firebase Cloud Messaging (a push service that can't be had here): hands out one
 * push token per run of the app.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final String token = "local-" + UUID.randomUUID();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        // Gives back a task that has already finished, holding a token made once per process.
        // Firebase's real getToken completes later, with a token that stays the same across runs
        // until it is refreshed.
        return Tasks.forResult(token);
    }
}

package com.google.firebase.messaging;

import java.util.UUID;

/**
 * Stand-in for Firebase Cloud Messaging, which no registry here serves and whose server can't be
 * had. It has only the calls LauncherActivity makes, {@code q().t().e(listener)}: the listener
 * gets a messaging token made once for this app's process.
 */
public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    /**
     * Random each process; Firebase's real tokens are server-issued and persist.
     */
    private static final String TOKEN = UUID.randomUUID().toString();

    /** Receives the token. */
    public interface Listener {
        void onResult(String token);
    }

    /** A token request, answered when a listener is added. */
    public static final class TokenRequest {
        public TokenRequest e(Listener listener) {
            listener.onResult(TOKEN);
            return this;
        }
    }

    public static FirebaseMessaging q() {
        return INSTANCE;
    }

    public TokenRequest t() {
        return new TokenRequest();
    }
}

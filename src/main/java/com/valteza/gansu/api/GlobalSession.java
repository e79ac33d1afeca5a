package com.valteza.gansu.api;

/**
 * The sessionId the app sends with its calls.
 */
public class GlobalSession {
    private static volatile String sessionId;

    public static String getSessionId() {
        return sessionId;
    }

    public static void updateSessionId(String newSessionId) {
        sessionId = newSessionId;
    }
}

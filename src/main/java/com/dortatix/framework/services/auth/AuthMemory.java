/*
 * Holds the one cached access token with its absolute expiry in epoch seconds; initialize creates
 * it, a second call throws an Error until clear empties it, and getInstance returns null while
 * empty.
 */
package com.dortatix.framework.services.auth;

import java.util.Date;

public class AuthMemory {
    private final String _token;
    private final long _expires;

    private static AuthMemory _instance = null;

    private AuthMemory(String token, long expires) {
        this._token = token;
        // Adds the lifetime to now in seconds, e.g. now 1,000,000 and expires 3600 give 1,003,600.
        this._expires = new Date().getTime() / 1000 + expires;
    }

    public long getExiry() {
        return _expires;
    }

    public String getToken() {
        return _token;
    }

    public static void clear() {
        AuthMemory._instance = null;
    }

    public static AuthMemory getInstance() {
        if (_instance == null) return null;
        return _instance;
    }

    public static void initialize(String token, long expires) {
        if (_instance != null) {
            throw new Error("AuthMemory cannot be initialized more than once");
        }

        _instance = new AuthMemory(token, expires);
    }
}

package com.google.firebase.remoteconfig;

/**
 * Stand-in for Firebase Remote Config's value: its text and where it came from
 * (FirebaseRemoteConfig.VALUE_SOURCE_*).
 */
public interface FirebaseRemoteConfigValue {
    String asString();

    int getSource();
}

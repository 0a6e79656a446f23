package com.google.firebase.dynamiclinks;

import android.net.Uri;
import android.os.Bundle;

/**
 * Stand-in for Firebase Dynamic Links' link data (see FirebaseDynamicLinks): the link, its "amv"
 * parameter as the minimum app version, and the time it was read.
 */
public class PendingDynamicLinkData {
    private final Uri link;
    private final long clickTimestamp;

    public PendingDynamicLinkData(Uri link, long clickTimestamp) {
        this.link = link;
        this.clickTimestamp = clickTimestamp;
    }

    public Uri getLink() {
        return link;
    }

    public int getMinimumAppVersion() {
        String amv = link.getQueryParameter("amv");
        return amv == null ? 0 : Integer.parseInt(amv);
    }

    public long getClickTimestamp() {
        return clickTimestamp;
    }

    public Bundle getExtensions() {
        return new Bundle();
    }
}

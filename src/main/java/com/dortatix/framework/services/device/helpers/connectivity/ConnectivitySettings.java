/*
 * Holds the application context, but SetMobileDataEnabled always returns false without changing
 * anything.
 */
package com.dortatix.framework.services.device.helpers.connectivity;

import android.content.Context;

public class ConnectivitySettings
{
    public ConnectivitySettings(Context context) { m_ctxContext = context.getApplicationContext(); }

    public boolean SetMobileDataEnabled(boolean bEnabled)
    {
        return false;
    }

    final private Context m_ctxContext;
}

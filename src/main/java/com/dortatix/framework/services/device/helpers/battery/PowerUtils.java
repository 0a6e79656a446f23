package com.dortatix.framework.services.device.helpers.battery;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;

import strings.StringJoins;

import logging.MessageFormatter;

public class PowerUtils
{
    public PowerUtils(Context context)
    {
        m_ctxContext = context;
    }

    /**
     *
     * @return true if device screen is locked.
     */
    public boolean GetKeyguardOn()
    {
        // The manager is looked up once and cached for later calls.
        if(m_keyguardMgr == null)
            m_keyguardMgr=  (KeyguardManager) m_ctxContext.getSystemService(Context.KEYGUARD_SERVICE);

        return m_keyguardMgr.isKeyguardLocked();
    }

    /**
     *
     * @return true if the keyguard is secured with a pin, password, pattern or other security.
     */
    public boolean GetKeyguardSecure()
    {
        if(m_keyguardMgr == null)
            m_keyguardMgr=  (KeyguardManager) m_ctxContext.getSystemService(Context.KEYGUARD_SERVICE);

        return m_keyguardMgr.isKeyguardSecure();
    }

    /**
     * @return true if device screen is on
     */
    public boolean GetScreenOn()
    {
        if(m_powerMgr == null)
            m_powerMgr = (PowerManager) m_ctxContext.getSystemService(Context.POWER_SERVICE);

        return m_powerMgr.isInteractive();
    }

    /**
     * Starts the KeepScreenOn activity, or broadcasts a request to stop keeping the screen on.
     * Returns false when that failed.
     */
    public boolean KeepDeviceScreenTurnedOn(boolean bKeepOn)
    {
        // Failures are logged and return false.
        try
        {
            if(bKeepOn)
            {
                SharedPreferences sharedPreferences = m_ctxContext.getSharedPreferences("screenKeepOnSP", Context.MODE_PRIVATE);
                boolean  bRunningFlag = sharedPreferences.getBoolean("isRunning", false);

                // The stored flag alone is not relied on: the activity is started again if the
                // flag is unset or KeepScreenOn reports it is not running.
                if(!bRunningFlag || !KeepScreenOn.isKeepScreenOnRunning())
                {
                    Intent intent = new Intent(m_ctxContext, KeepScreenOn.class);
                    // Required when starting an activity from a context that is not an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    m_ctxContext.startActivity(intent);
                }
            }
            else
            {
                Intent intent = new Intent("keepDeviceScreenOff");
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(m_ctxContext);
                localBroadcastManager.sendBroadcast(intent);
            }
            return true;
        }
        catch(Exception e)
        {
            Log.d("mce", MessageFormatter.format(StringJoins.join("[PowerUtils] (KeepDeviceScreenTurnedOn) Exception: ", e)));
        }

        return false;
    }

    /**
     * Disables or re-enables the keyguard when status is set.
     *
     * @param on      true to re-enable the keyguard, false to disable it
     * @param status  whether to change the keyguard at all
     * @return false if the keyguard manager failed
     */
    public boolean SetKeyguardOn(boolean on, boolean status)
    {
        // With status false nothing is changed and true is returned.
        if(status)
        {
            try
            {
                if (m_keyguardMgr == null)
                    m_keyguardMgr = (KeyguardManager) m_ctxContext.getSystemService(Context.KEYGUARD_SERVICE);

                // One lock is kept and reused, because reenableKeyguard only undoes
                // disableKeyguard called on the same KeyguardLock.
                if (m_keyguardLock == null)
                    m_keyguardLock = m_keyguardMgr.newKeyguardLock("mceIOTraceAgent");

                if (!on)
                    m_keyguardLock.disableKeyguard();
                else
                    m_keyguardLock.reenableKeyguard();
            }
            catch (Exception e)
            {
                Log.d("mce", MessageFormatter.format("Exception in using Keyguard Manager"));
                return false;
            }
        }

        return true;
    }

    /**
     * Acquires or releases a full wake lock.
     *
     * @param bAwake  true to acquire, false to release
     * @return false if the wake lock could not be changed
     */
    public boolean SetWakelock(boolean bAwake)
    {
        boolean bStatus = true;
        try
        {
            if(m_powerMgr == null)
                m_powerMgr = (PowerManager) m_ctxContext.getSystemService(Context.POWER_SERVICE);

            if(m_wakeLock == null)
                m_wakeLock = m_powerMgr.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "mceIOTraceAgent");

            if(bAwake)
            {
                // The wake lock is reference counted, so acquiring only when not held keeps one
                // release enough; releasing a lock that is not held would throw.
                if(!m_wakeLock.isHeld())
                    m_wakeLock.acquire();
            }
            else
            {
                if(m_wakeLock.isHeld())
                    m_wakeLock.release();
            }
        }
        catch(Exception e) { bStatus = false; }

        return bStatus;
    }

    Context m_ctxContext;
    WindowManager m_windowMgr;
    KeyguardManager m_keyguardMgr = null;
    KeyguardManager.KeyguardLock m_keyguardLock = null;
    PowerManager m_powerMgr = null;
    PowerManager.WakeLock m_wakeLock = null;
}

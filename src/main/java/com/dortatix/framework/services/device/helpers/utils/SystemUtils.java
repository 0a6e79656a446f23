/*
 * Reads device facts: a system property through the getprop command, whether an su binary is on
 * the PATH, and available or total RAM in MiB. It also converts a UTC timestamp string to epoch
 * milliseconds and a millisecond duration to a days, hours and minutes string.
 */
package com.dortatix.framework.services.device.helpers.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import logging.MessageFormatter;

public class SystemUtils {

    /**
     * Runs getprop as a child process and returns the first line of its output. Returns null when
     * the command cannot be run or prints nothing; the process is destroyed in every case.
     */
    public static String GetSystemProperty(String sPropertyKey) {

        BufferedReader inBuffer = null;
        Process p = null;

        try {

            p = Runtime.getRuntime().exec("getprop " + sPropertyKey);

            inBuffer = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);

            String sRead = inBuffer.readLine();

            // Closing here and again in finally does no harm, because closing an already closed
            // BufferedReader has no effect.
            inBuffer.close();

            return sRead;

        } catch (IOException ioEx) {


        } finally {
            if (inBuffer != null) {
                try {
                    inBuffer.close();
                } catch (IOException ioEx) {
                    Log.d("mce", MessageFormatter.formatWithCause("Exception while closing InputStream", ioEx));
                }
            }
            if (p != null) {
                p.destroy();
            }
        }

        return null;
    }

    /**
     * Returns true as soon as any directory listed in PATH holds a file named su.
     */
    public static boolean IsDeviceRooted()
    {
        String[] paths = System.getenv("PATH").split(":");
        boolean bIsRooted = false;

        for (String path : paths)
        {
            if (new File(path + "/su").exists()) {
                bIsRooted = true;
                break;
            }
        }

        return bIsRooted;
    }

    public long GetAvailableRamMemory(Context ctx) {

        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        // Integer division by 1024 * 1024 converts bytes to whole MiB and drops the remainder:
        // 3,221,225,472 bytes gives 3072.
        return mi.availMem / (1024 * 1024);
    }

    public long GetTotalRamMemory(Context ctx)
    {
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        return mi.totalMem / (1024 * 1024);
    }

    public static boolean GoogleAccountConfigured(Context ctx)
    {
        return false;
    }

    /**
     * Parses text in the form yyyy-MM-dd-HH-mm-ss, read as UTC, into epoch milliseconds. Returns
     * -1 when parsing fails.
     */
    public static long FormalizeDateFromStringToMiliSec(String sDate)
    {
        long lDateInMiliSec = -1;

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);

        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date date = formatter.parse(sDate);
            lDateInMiliSec = date.getTime();
        }
        catch (Exception e){

        }

        return lDateInMiliSec;
    }


    /**
     * Treats the value as a duration and drops leftover seconds: 90,061,000 ms is 1501 whole
     * minutes, which gives "1 days, 1 hours and 1 minutes".
     */
    public static String ConvertMiliSecToDateFormat(long lDateInMiliSec)
    {

        String sFormalizedDate = "";

        long diffInMinutes = lDateInMiliSec / 1000 / 60;

        long minutes = diffInMinutes % 60;

        if (minutes == 0)
            minutes = (long) Math.ceil(minutes);

        long diffInHours = diffInMinutes / 60;

        long hours = diffInHours % 24;
        long days = diffInHours / 24;

        sFormalizedDate += (days + " days, " +
                hours + " hours and " +
                minutes + " minutes");


        return sFormalizedDate;
    }
}

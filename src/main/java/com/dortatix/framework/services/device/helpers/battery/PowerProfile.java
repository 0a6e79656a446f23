/*
 * Reads device power figures from the hidden Android class com.android.internal.os.PowerProfile
 * through reflection. The constructor loads that class into a static field shared by all instances
 * and builds one instance from the given context. Each getter then looks its method up by name and
 * invokes it on that instance. GetStaticString needs only the loaded class, so it returns null
 * until some constructor call has loaded it. Failures are swallowed: numeric getters answer -1 and
 * GetStaticString answers null.
 */
package com.dortatix.framework.services.device.helpers.battery;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflection wrapper around the hidden com.android.internal.os.PowerProfile class.
 * The numeric getters return -1 when the value cannot be read.
 */
public class PowerProfile
{
    /**
     * If the class loads but construction fails, the static class field is set while the instance
     * stays null. Invoking an instance method on a null target then throws, and the getters' catch
     * blocks turn that into -1.
     */
    public PowerProfile(Context ctxContext)
    {
        try
        {
            m_rPowerProfile = Class.forName("com.android.internal.os.PowerProfile");

            Constructor<?> rConstructor = m_rPowerProfile.getConstructor(Context.class);

            m_rPowerProfileInstance = rConstructor.newInstance(ctxContext);
        }
        catch(Exception e) { }
    }

    public static String GetStaticString(String sField)
    {
        String sValue = null;

        if(m_rPowerProfile == null)
            return sValue;

        try
        {
            // getField finds only public fields, including inherited ones; passing null to get
            // reads the value as a static field.
            Field  rField =  m_rPowerProfile.getField(sField);
            rField.setAccessible(true);
            sValue = (String) rField.get(null);
        }
        catch(NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) { }

        return sValue;
    }

    private void readPowerValuesFromXml(Context ctxContext)
    {
        try
        {
            if(m_rPowerProfile == null)
                return;
            Method rMeth = m_rPowerProfile.getMethod("readPowerValuesFromXml", Context.class);
            rMeth.invoke(m_rPowerProfileInstance, ctxContext);
        }
        catch(IllegalAccessException | IllegalArgumentException | NoSuchMethodException | InvocationTargetException e) { }
    }

    public double getAveragePower(String type)
    {
        if(m_rPowerProfile == null)
            return -1;

        try
        {
            Method rMeth = m_rPowerProfile.getMethod("getAveragePower", String.class);
            // The boxed return value is cast to double, so a missing method or a non-Double result
            // lands in the catch and yields -1.
            return (double) rMeth.invoke(m_rPowerProfileInstance, type);
        }
        catch(Exception e) { return -1; }
    }

    public double getBatteryCapacity()
    {
        if(m_rPowerProfile == null)
            return -1;

        try
        {
            Method rMeth = m_rPowerProfile.getMethod("getBatteryCapacity");
            return (double) rMeth.invoke(m_rPowerProfileInstance);
        }
        catch(Exception e) { return -1; }
    }

    public int getNumSpeedSteps()
    {
        if(m_rPowerProfile == null)
            return -1;

        try
        {
            Method rMeth = m_rPowerProfile.getMethod("getNumSpeedSteps");
            return (Integer) rMeth.invoke(m_rPowerProfileInstance);
        }
        catch(Exception e) { return -1; }
    }

    /**
     * Returns the average power of the given subsystem type at the given level.
     *
     * @param type    the subsystem type
     * @param level   the level at which the subsystem is running
     * @return the average power, or -1 if it cannot be read.
     */
    public double getAveragePower(String type, int level)
    {
        if(m_rPowerProfile == null)
            return -1;

        try
        {
            // Looks up the overload that takes a String and a primitive int; if the hidden class
            // has no such overload, the result is -1.
            Method rMeth = m_rPowerProfile.getMethod("getAveragePower", String.class, int.class);
            return (double)rMeth.invoke(m_rPowerProfileInstance, type, level);
        }
        catch(Exception e) { return -1; }
    }

    Object m_rPowerProfileInstance = null;
    /**
     * This field is static, so once one constructor call has loaded the class, later instances and
     * GetStaticString share it even if their own construction fails.
     */
    static Class<?> m_rPowerProfile;
}

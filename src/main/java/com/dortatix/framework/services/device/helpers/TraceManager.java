package com.dortatix.framework.services.device.helpers;

import trace.TraceEntry;

import android.util.Log;

import java.util.Vector;

import logging.MessageFormatter;

/**
 * FIFO of TraceEntry. Enqueue wakes one thread blocked in Dequeue.
 */
public class TraceManager
{
	Vector<TraceEntry> m_vecQueue = new Vector<TraceEntry>();

    public void Enqueue(TraceEntry obj)
    {
        synchronized (this) {
            try {
                m_vecQueue.add(obj);
                notify();
            } catch (Exception e) {Log.d("mce", MessageFormatter.format("Enqueue Exception: " + e));}
        }
    }

    public void Enqueue(int nType, Object param)
    {
    	synchronized (this) {
            Enqueue(new TraceEntry(nType, param));
    	}
    }

    // Blocks until an entry is available.
    public TraceEntry Dequeue()
    {
        synchronized (this) {
            if (m_vecQueue.size() <= 0)
            {
                try {
                     wait();
                    }
                catch (InterruptedException e) {Log.d("mce", MessageFormatter.format("Enqueue Exception: " + e)); Thread.currentThread().interrupt(); return null;}

                // On interrupt the flag is restored and null is returned. Otherwise the call recurses, so it re-checks
                // emptiness and keeps waiting until an entry arrives, then returns the oldest one.
                return Dequeue();
            }

            TraceEntry data = m_vecQueue.get(0);
            m_vecQueue.remove(0);
            return data;
        }
    }
}

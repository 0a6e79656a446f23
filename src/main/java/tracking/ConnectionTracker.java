/*
 * Process-wide singleton that binds and unbinds Android services and refuses to bind to a package
 * the system marks as stopped. Tracked connections are recorded in a map keyed by the connection
 * itself for as long as a successful bind lasts, and unbindService uses that record to unbind and
 * then forget it. On API 29 and later, a non-null executor selects the bindService overload that
 * takes one.
 */
package tracking;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import common.Checks;
import common.UntrackedConnection;

import wrappers.PackageWrappers;

public final class ConnectionTracker {
    public static final Object LOCK;
    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built tracker
     * to other threads.
     */
    public static volatile ConnectionTracker instance;
    public final ConcurrentHashMap wrappedConnections;

    static {
        LOCK = new Object();
    }

    public ConnectionTracker() {
        super();
        this.wrappedConnections = new ConcurrentHashMap();
    }

    public final boolean bindService(Context context, Intent intent, ServiceConnection connection, int flags) {
        // The caller's class name only feeds the duplicate-binding warning; with a null executor,
        // the three-argument bindService is always used.
        return this.bindServiceInternal(context, context.getClass().getName(), intent, connection, flags, null);
    }

    public final boolean bindServiceInternal(Context context, String callerName, Intent intent, ServiceConnection connection, int flags, Executor executor) {
        ComponentName component = intent.getComponent();
        // Intents without an explicit component skip the stopped-package check.
        if(component != null) {
            String packageName = component.getPackageName();
            "com.google.android.gms".equals(packageName);
            boolean stopped;
            try {
                // 0x200000 is ApplicationInfo.FLAG_STOPPED
                stopped = (PackageWrappers.of(context).getApplicationInfo(0, packageName).flags & 0x200000) != 0;
            }
            catch(PackageManager.NameNotFoundException e) {
                // An unknown package is not treated as stopped, so the bind is still attempted.
                stopped = false;
            }
            if(stopped) {
                Log.w("ConnectionTracker", "Attempted to bind to a service in a STOPPED package.");
                return false;
            }
        }
        if(!(connection instanceof UntrackedConnection)) {
            ServiceConnection existingConnection = (ServiceConnection)this.wrappedConnections.putIfAbsent(connection, connection);
            // Rebinding the very same object returns itself and logs nothing; the warning fires
            // only when a different connection that equals this one is already tracked.
            if(existingConnection != null && connection != existingConnection) {
                Object[] formatArgs = {connection, callerName, intent.getAction()};
                Log.w("ConnectionTracker", String.format("Duplicate binding with the same ServiceConnection: %s, %s, %s.", formatArgs));
            }
            if(executor == null) {
                executor = null;
            }
            try {
                // The executor overload of bindService exists only from API 29.
                if(Build.VERSION.SDK_INT < 29 || executor == null) {
                    if(context.bindService(intent, connection, flags)) {
                        return true;
                    }
                }
                else if(context.bindService(intent, flags, executor, connection)) {
                    return true;
                }
                // On a refused bind or any thrown error the entry is removed, so only successful
                // binds stay tracked, and the throwable is rethrown as is.
                this.wrappedConnections.remove(connection, connection);
                return false;
            }
            catch(Throwable t) {
                this.wrappedConnections.remove(connection, connection);
                throw t;
            }
        }
        // UntrackedConnection instances bypass the map entirely.
        if(executor == null) {
            executor = null;
        }
        if(Build.VERSION.SDK_INT < 29 || executor == null) {
            return context.bindService(intent, connection, flags);
        }
        return context.bindService(intent, flags, executor, connection);
    }

    public static final ConnectionTracker getInstance() {
        if(ConnectionTracker.instance == null) {
            Object lock = ConnectionTracker.LOCK;
            synchronized(lock) {
                if(ConnectionTracker.instance == null) {
                    ConnectionTracker.instance = new ConnectionTracker();
                }
            }
        }
        ConnectionTracker tracker = ConnectionTracker.instance;
        Checks.checkNotNull(tracker);
        return tracker;
    }

    public final void unbindService(Context context, ServiceConnection connection) {
        // Only connections recorded by a successful tracked bind take this path; all others,
        // including untracked ones, are unbound directly.
        if(!(connection instanceof UntrackedConnection) && this.wrappedConnections.containsKey(connection)) {
            try {
                ServiceConnection trackedConnection = (ServiceConnection)this.wrappedConnections.get(connection);
                try {
                    context.unbindService(trackedConnection);
                }
                catch(IllegalArgumentException | IllegalStateException | NoSuchElementException ignored) {
                }
            }
            finally {
                // Runs even if unbinding throws an exception that is not caught, so the record
                // never outlives the unbind attempt.
                this.wrappedConnections.remove(connection);
            }
            return;
        }
        // The listed exceptions, such as the IllegalArgumentException for a connection that is not
        // bound, are swallowed on both paths.
        try {
            context.unbindService(connection);
        }
        catch(IllegalArgumentException | IllegalStateException | NoSuchElementException ignored) {
        }
    }
}

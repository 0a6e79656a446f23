/*
 * Gives subclasses typed access to a shared service host, since every accessor casts the delegate
 * to ServiceHost and returns one of its fields. Storage and the scheduler must pass a readiness
 * check, and the session manager and event store an initialization check, before they are handed
 * out. A component that is not set up therefore raises an exception instead of being returned.
 */
package app.tasks;

import android.content.Context;

import app.common.ArgumentChecks;
import app.config.Config;
import app.registry.Registry;

import com.google.firebase.messaging.v_2;

public abstract class ComponentDelegate implements ServiceContract {

    /**
     * Must hold a ServiceHost before any accessor runs, or the cast throws ClassCastException; the
     * no-argument constructor leaves it null.
     */
    public Object delegate;

    /**
     * Accepts any object with no null check, unlike the ServiceHost constructor, which rejects
     * null.
     */
    public ComponentDelegate(Object delegate) {
        this.delegate = delegate;
    }

    public ComponentDelegate(ServiceHost host) {
        ArgumentChecks.checkNotNull(host);
        this.delegate = host;
    }

    public ComponentDelegate() {}

    public abstract String getTag();
    public abstract void handleMessage(v_2 message);

    @Override
    public Context getContext() {
        return ((ServiceHost) delegate).context;
    }

    @Override
    public Config getConfig() {
        return ((ServiceHost) delegate).config;
    }

    @Override
    public Storage getStorage() {
        Storage storage = ((ServiceHost) delegate).storage;
        ServiceHost.requireReady(storage);
        return storage;
    }

    @Override
    public Scheduler getScheduler() {
        Scheduler scheduler = ((ServiceHost) delegate).scheduler;
        ServiceHost.requireReady(scheduler);
        return scheduler;
    }

    @Override
    public Registry getRegistry() {
        return ((ServiceHost) delegate).registry;
    }

    public SessionManager getSessionManager() {
        SessionManager sessionManager = ((ServiceHost) delegate).sessionManager;
        ServiceHost.requireInitialized(sessionManager);
        return sessionManager;
    }

    public EventStore getEventStore() {
        EventStore eventStore = ((ServiceHost) delegate).eventStore;
        ServiceHost.requireInitialized(eventStore);
        return eventStore;
    }

    public void flushScheduler() {
        Scheduler scheduler = ((ServiceHost) delegate).scheduler;
        ServiceHost.requireReady(scheduler);
        scheduler.flush();
    }
}

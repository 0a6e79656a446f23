/*
 * Creates and tracks the framework's services through a single shared manager. Each service name
 * is turned into a class name under PACKAGE_HEADER and built by reflection, and services found
 * missing at lookup are started on demand. getInstance stays null until initialize(Context) runs,
 * so until then getService returns null and serviceCall answers notSupported. Status changes are
 * pushed as JSON to every Promise handed out by monitor.
 */
package com.dortatix.framework.kernel;

import android.content.Context;
import android.util.Log;

import strings.StringJoins;
import com.dortatix.framework.services.Service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import config.ServiceBlocklist;

import org.json.JSONException;
import org.json.JSONObject;

import promise.ChainResolver;
import promise.ChainHandler;
import promise.Promise;

import logging.MessageFormatter;

public class ServiceManager implements IServiceRegisterHandler {

  /**
   * Assigned only in initialize(Context), with no synchronization.
   */
  private static ServiceManager mInstance = null;
  /**
   * initializeService passes this manager to each new service's initialize but never adds to this
   * map itself; entries arrive only through registerService.
   */
  private final ConcurrentHashMap<String,Service> mServicesMap = new ConcurrentHashMap<>();
  private final ConcurrentHashMap<String, ServiceStatus> mServiceStatus = new ConcurrentHashMap<>();
  private final List<Promise> monitorPromises = new ArrayList<>();

  private final Context mContext;

  private ServiceManager(Context context){
    mContext = context;
  }

  public static ServiceManager getInstance(){
    return mInstance;
  }

  /**
   * Returns null when no manager exists, when the on-demand start has not registered the name by
   * the time it returns, or when anything throws.
   */
  public static Service getService(String name){
    Service retService = null;
    try {
      if (ServiceManager.getInstance() != null) {
        if (ServiceManager.getInstance().mServicesMap.containsKey(name)){
          retService = ServiceManager.getInstance().mServicesMap.get(name);
        }else{
          // Try to bring the service up on demand, then look it up again.
          ServiceManager.getInstance().initializeService(name);
          if (ServiceManager.getInstance().mServicesMap.containsKey(name)){
            retService = ServiceManager.getInstance().mServicesMap.get(name);
          }
        }
      }
    }catch(Exception ex){

    }
    return retService;
  }



  public static Promise serviceCall(String id, Integer attach, String payload){
    Promise ret;
    Service tmp = ServiceManager.getService(id);
    if(tmp != null){
      ret = tmp.call(attach, payload);
    }else{
      ret = Promise.ofString("{serviceResponse:\"notSupported\"}");
    }
    return ret;
  }
  public static ConcurrentHashMap<String, Service> getServiceMap(){
    ConcurrentHashMap<String, Service> retMap = null;
    try{
      if (ServiceManager.getInstance() != null) {
        retMap = ServiceManager.getInstance().mServicesMap;
      }
    }catch(Exception ieE){
      // cant get instance at the moment.
    }
    return retMap;
  }

  /**
   * For example, "packageManager" maps to
   * "com.dortatix.framework.services.packagemanager.PackageManager". An empty name throws at charAt(0),
   * outside the try.
   */
  private Promise initializeService(String name){
    Promise serviceStartPromise = null;
    // Build the fully qualified class name from the service name.
    // NOTE: MUST be the case that Servicename is the same as the package name in lowercase.
    name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
    String packageName = PACKAGE_HEADER + name.toLowerCase(Locale.ENGLISH) + "." + name;
    try{
      // This matches a name only against whole list entries, ignoring case.
      if(isBlocklisted(name)){
        // Statuses are keyed by the capitalized name, which matches the ServiceName constants, so
        // starting "audio" through getService updates the "Audio" entry.
        mServiceStatus.put(name, ServiceStatus.STOPPED);
        notifyMonitors(name, ServiceStatus.STOPPED);
        serviceStartPromise = Promise.ofObject(null);
      }else {
        // Needs a public no-argument constructor; a reflection or cast failure goes to the catch
        // below and marks the service STOPPED.
        Service tmpServiceInit = (Service) Class.forName(packageName).getConstructor().newInstance(new Object[]{});
        tmpServiceInit.setContext(mContext);
        serviceStartPromise = tmpServiceInit.initialize(this);
      }
    }catch(Exception ex){
      mServiceStatus.put(name, ServiceStatus.STOPPED);
      notifyMonitors(name, ServiceStatus.STOPPED);
      serviceStartPromise = Promise.ofObject(null);
    }
    return serviceStartPromise;
  }

  private static boolean isBlocklisted(String name) {
    for (Object entry : ServiceBlocklist.names) {
      if (String.valueOf(entry).equalsIgnoreCase(name)) {
        return true;
      }
    }
    return false;
  }


  @Override
  public void registerService(String name, Service instance) {
    if(name != null && instance != null) {
      // The first registration for a name wins, and later ones are ignored.
      if (!mServicesMap.containsKey(name)) {
        mServicesMap.put(name,instance);
      }
    }
  }

  /**
   * Declaration order is the start order in initializeServices, and each constant is also the
   * class name that initializeService looks up.
   */
  public enum ServiceName{
    Configuration,
    Host,
    Logging,
    Device,
    PackageManager,
    Keystore,
    Auth,
    Diagnostics,
    JarvisRouter,
    Audio,
    Connectivity,
    Location,
    Sensor,
    Storage,
    Display,
    Power,
    Update,
    Guidance,
    Camera,
    HID,
    Notification,
    DataStore,
    Transfer,
    ThirdPartyConfiguration,
    ExternalFlow,
  }

  public enum ServiceStatus{
    PENDING_START,
    STARTING,
    STARTED,
    STOPPING,
    STOPPED
  }

  /**
   * Marks every service PENDING_START, starts the first one, then chains one handler per remaining
   * service onto the previous link, so service n starts only after service n-1's promise resolves.
   * The returned promise is the last link.
   */
  private Promise initializeServices() {

    ServiceName [] services = ServiceName.values();

    for (ServiceName service : services){
      mServiceStatus.put(service.name(), ServiceStatus.PENDING_START);
    }

    // Services are started one after another by chaining their start promises.
    mServiceStatus.put(services[0].name(), ServiceStatus.STARTING);
    // The first service is set STARTING without a monitor notification, unlike the later ones.
    Promise start= initializeService(services[0].name());
    Promise finished = start;
    for(int idx = 1; idx < services.length; idx++){
      final int serviceIndex = idx;
      ChainHandler ch = new ChainHandler() {
        @Override
        public Promise onTrigger(Object input) {
          // When the previous link resolves, that service becomes STARTED unless initializeService
          // already marked it STOPPED, and then the current one moves to STARTING.
          if (getServiceStatus(ServiceManager.this).get(services[serviceIndex-1].name()) != ServiceStatus.STOPPED) {
            getServiceStatus(ServiceManager.this).put(services[serviceIndex-1].name(), ServiceStatus.STARTED);
            notifyServiceMonitors(ServiceManager.this,services[serviceIndex-1].name(),ServiceStatus.STARTED);
          }
          getServiceStatus(ServiceManager.this).put(services[serviceIndex].name(), ServiceStatus.STARTING);
          notifyServiceMonitors(ServiceManager.this,services[serviceIndex].name(),ServiceStatus.STARTING);
          return startService(ServiceManager.this,services[serviceIndex].name());
        }
      };
      synchronized (finished) {
        Promise next = null;
        // If the link already holds resolved values, the handler runs at once and its result
        // becomes the next link. With no values, a fresh promise is created, and a ChainResolver
        // forwards the later start promise's resolution into it.
        for (Object value : finished.resolvedValues) {
          next = ch.onTrigger(value);
        }
        Object handler;
        Promise chained;
        if (next == null) {
          chained = new Promise();
          final ChainResolver resolver = new ChainResolver(chained);
          handler = (ChainHandler) value -> { ch.onTrigger(value).addResolveListener(resolver::onTrigger); return resolver.promise; };
        } else {
          handler = ch;
          chained = next;
        }
        finished.chainListeners.add(handler);
        finished = chained;
      }
    }
    return finished;
  }

  /**
   * Returns the live status map, not a copy, which the chain handlers update.
   */
  public static ConcurrentHashMap getServiceStatus(ServiceManager manager) {
    return manager.mServiceStatus;
  }

  public static Promise startService(ServiceManager manager,String serviceName) {
    return manager.initializeService(serviceName);
  }

  public static void notifyServiceMonitors(ServiceManager manager, String service, ServiceStatus status) {
    manager.notifyMonitors(service,status);
  }



  private void notifyMonitors(String service, ServiceStatus changedTo) {
    JSONObject obj = new JSONObject();
    // Each event carries a copy of all statuses at the time of the change, read through
    // getInstance rather than this.
    HashMap<String,ServiceStatus> ssMap = new HashMap<>(ServiceManager.getInstance().mServiceStatus);
    try {
      obj.put("name", "change");
      obj.put("status", ssMap);
      obj.put("service",service);
      obj.put("changedTo",changedTo);
    }catch(JSONException ex){
      Log.e("mce", MessageFormatter.format(StringJoins.join("[ServiceManager] (notifyMonitors) Exception: ", ex)));
    }

    // monitorPromises is a plain ArrayList, so a copy is taken under its lock.
    final Iterator<Promise> promiseIterator;
    synchronized (monitorPromises) {
      promiseIterator = new ArrayList<>(monitorPromises).iterator();
    }
    while (promiseIterator.hasNext()) {
      Promise p = promiseIterator.next();
      p.dispatchLatest(obj);
    }
  }

  public Promise monitor() {
    // Each monitor first gets an "initial" event with a copy of all statuses, then each later
    // "change" event from notifyMonitors.
    Promise mCallback = new Promise();
    JSONObject obj = new JSONObject();
    HashMap<String,ServiceStatus> ssMap = new HashMap<>(ServiceManager.getInstance().mServiceStatus);
    try {
      obj.put("name", "initial");
      obj.put("status", ssMap);
    }catch(JSONException ex){
      Log.e("mce", MessageFormatter.format("[ServiceManager] (monitor) Exception: " + ex));
    }finally{
      // Sent in finally, so the monitor gets the initial event even if building the JSON fails
      // partway.
      mCallback.dispatchLatest(obj);
    }
    synchronized (monitorPromises) {
      monitorPromises.add(mCallback);
    }
    return mCallback;
  }

  /**
   * Runs the whole start chain again on this instance, unlike the static initialize, which starts
   * it only once.
   */
  public Promise initialize(){
    // Initializes the service objects in the ServiceMap, in whichever way needed.
    return initializeServices();
  }

  /**
   * Only the first call creates the manager and starts the chain; later calls return a promise of
   * true and ignore the context passed.
   */
  public static Promise initialize(Context context){
    Promise retProm = null;
    if(mInstance == null){
      mInstance = new ServiceManager(context);
      retProm = mInstance.initializeServices();
    }else{
      retProm = Promise.ofObject(true);
    }
    return retProm;
  }

  private static final String PACKAGE_HEADER = "com.dortatix.framework.services.";
}

/*
 * Hosts the framework kernel in an Android service. The first start command initializes and starts
 * the kernel and, when asked, promotes the service to the foreground with an ongoing notification.
 * Static fields hold process-wide state that other classes read, such as startedState, which gates
 * the kernel start here and is checked by views built later. The service asks to be restarted
 * after being killed.
 */
package com.dortatix.frameworkhost;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.dortatix.framework.kernel.Kernel;
import com.dortatix.framework.services.connectivity.ConnectivityUtils;
import com.dortatix.framework.services.notification.NotificationChannels;
import com.dortatix.sdk.AppActivity;
import com.dortatix.sdk.SdkEventReceiver;

import promise.Promise;
import promise.ValueHolder;

import compat.NotificationBuilder;

import host.FrameworkBinder;
import host.KernelStartListener;

import logging.MessageFormatter;

public class FrameworkHostService extends Service {

	/**
	 * Shared across the process; created once with the class and never replaced.
	 */
	public static final Promise readyTask = new Promise();
	public static Promise kernelTask = null;
	/**
	 * Boxed Boolean; the kernel start below runs only while it reads false.
	 */
	public static final ValueHolder startedState = new ValueHolder(false);

	public static SdkEventReceiver restartReceiver = null;
	public static String frameworkVersion = "";

	public static AppActivity currentActivity;

	public final FrameworkBinder binder = new FrameworkBinder();

	@Override
	public final IBinder onBind(Intent intent) {
		Log.d("mce", MessageFormatter.format("[mceFramework] " + "Service Bound"));
		return binder;
	}

	@Override
	public final void onCreate() {
	}

	@Override
	public final void onDestroy() {
		Log.d("mce", MessageFormatter.format("[mceFramework] " + "Service Destroyed"));
		super.onDestroy();
	}

	@Override
	public final void onRebind(Intent intent) {
		Log.d("mce", MessageFormatter.format("[mceFramework] " + "Service Rebound"));
	}

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		//START_STICKY asks the system to restart the service if it is killed.
		//Avoid firing the kernel start if it has already been started.


		if (!(Boolean) startedState.value) {

			Log.d("mce", MessageFormatter.format("[mceFramework] " + "Service Started"));

			// kernelTask is passed as it stands, so it is null unless something sets it before the
			// first start.
			Kernel.initialize(this, kernelTask).start(new KernelStartListener());

			// Handle Foreground options
			if(intent != null){
				// Foreground mode needs the start_foreground extra to be present and true;
				// otherwise the service stays in the background.
				if(intent.hasExtra("start_foreground") && intent.getBooleanExtra("start_foreground", false)){

					Log.d("mce", MessageFormatter.format("[mceFramework] " + "Service Started as foreground - setting notification channel"));

					int sdkVersion = Build.VERSION.SDK_INT;

					// Notification channels exist only from Android 8.0 (API 26); earlier versions
					// build the notification without creating one.
					if(sdkVersion >= Build.VERSION_CODES.O){
						NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

						NotificationChannel channel = NotificationChannels.createFrameworkChannel();
						NotificationChannels.enableChannelLights(channel);
						NotificationChannels.setChannelLightColor(channel);
						NotificationChannels.disableChannelVibration(channel);

						if (notificationManager != null) {
							notificationManager.createNotificationChannel(channel);
						}

					}

					//bundle the notification
					Intent newIntent = new Intent(this, AppActivity.class);
					// CLEAR_TOP with SINGLE_TOP brings an already running AppActivity to the top
					// and hands it the intent rather than creating another when the notification
					// is tapped.
					newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
							Intent.FLAG_ACTIVITY_SINGLE_TOP);

					// Android 12 (API 31) and later expect a pending intent to declare its
					// mutability, so FLAG_IMMUTABLE is set there and no flag before.
					PendingIntent intentService = PendingIntent.getActivity(this, 0, newIntent,
							sdkVersion >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);

					NotificationBuilder builder = new NotificationBuilder(this, "mceFrameworkAgent_notification_channel");
					Notification notification = builder.notification;
					notification.icon = 2131165316;
					notification.tickerText = NotificationBuilder.limitLength("mceFrameworkAgent");
					builder.notification.when = System.currentTimeMillis();
					builder.contentTitle = NotificationBuilder.limitLength("mceFrameworkAgent");
					builder.contentIntent = intentService;
					// Ongoing keeps the user from swiping the notification away while the service
					// runs.
					builder.setOngoing(true);
					final Notification frameworkNot = builder.build();

				  // Through Android 13 (API 33) startForeground is called directly with
				  // notification id 1337; newer versions pass the call to ConnectivityUtils.
				  Log.d("mce", MessageFormatter.format("[mceFramework] " + "Service Started as foreground - calling startForeground"));
				  // Framework notification foreground service
				  if (sdkVersion <= Build.VERSION_CODES.TIRAMISU)
					{
						// default foreground service
						this.startForeground(1337, frameworkNot);
					}
				  else 
					{
						// foreground service on newer Android versions
						ConnectivityUtils.startForegroundNotification(this, frameworkNot);
					}
				}
			}

		}
		// After such a restart the intent may be null, which the check above treats as a plain
		// background start.
		return START_STICKY;
	}

	@Override
	public final boolean onUnbind(Intent intent) {
		Log.d("mce", MessageFormatter.format("[mceFramework] " + "Service Unbound"));
		return false;
	}
}

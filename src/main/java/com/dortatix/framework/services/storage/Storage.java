/*
 * Answers storage questions about the device and opens system apps for browsing files. For file
 * statistics, getStorageContentList checks permissions, then calls queryContentByEnum, which
 * builds a MediaStore query through queryFilesFromDevice, and countFilesAndSumSize turns each
 * cursor into a count and byte total and then closes it. Per-app cache sizes come from
 * StorageStatsManager on API 26+, and otherwise from per-package callbacks gathered into one
 * array. Each public method returns a Promise that is settled either at once or from a later
 * callback. setServiceMethodsMap registers request keys, method names and parameter descriptions
 * so callers can reach these methods by name.
 */
package com.dortatix.framework.services.storage;

import android.annotation.SuppressLint;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.util.Log;

import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.device.execute.executables.ActivityForResult;
import com.dortatix.framework.services.device.helpers.PermissionManager;
import com.dortatix.framework.services.device.helpers.storage.StorageInfo;
import com.dortatix.framework.services.device.helpers.utils.ApplicationUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import promise.Promise;

import logging.MessageFormatter;

public class Storage extends Service
{
	/**
	 * The ordinals of these constants are the integers callers pass in contentTypes and the keys
	 * of the getStorageContentList result, so reordering them changes what callers get.
	 */
	public enum ContentType
	{
		Audio,
		Image,
		Video,
		Documents,
		/**
		 * queryContentByEnum has no case for this constant, so it yields a null cursor and a count
		 * of quantity 0 and size 0.
		 */
		Temporary
	}

	/**
	 * The ordinals are the integers callers send and the result keys. Internal selects files on
	 * the primary volume and External selects files off it.
	 */
	public enum StorageType
	{
		Internal,
		External
	}

	/**
	 * Receives the array built by the per-package callbacks in getAppsStatsOnOldVersion once every
	 * package has reported, or the first error.
	 */
	public interface OnGetAppsStatsListener
	{
		void onGetStats(JSONArray appsStats);
		void onFailure(Exception e);
	}

	/**
	 * Joins one LIKE clause per extension with OR. For example, ["pdf","txt"] gives "_data LIKE
	 * '%.pdf' OR _data LIKE '%.txt'". Extensions are concatenated unescaped, so each must be a
	 * plain literal without quotes.
	 */
	public String buildSelectionForExtension(final List<String> extensions)
	{
		final StringBuilder select = new StringBuilder();
		for (String ext : extensions)
		{
			final String clause;
			if (select.length() == 0)
				clause = "_data LIKE '%.";
			else
				clause = " OR _data LIKE '%.";

			select.append(clause).append(ext).append("'");
		}

		// An empty list gives null rather than an empty string.
		return select.length() > 0 ? select.toString() : null;
	}

	/**
	 * On API 26+ the stats are computed synchronously and the promise resolves before returning.
	 * On older versions it resolves later, when the callback listener reports the full array. A
	 * thrown exception rejects with null.
	 */
	public Promise getCacheSize()
	{
		final Promise promise = new Promise();
		final PackageManager pm = mContext.getPackageManager();
		final List<ApplicationInfo> apps = pm.getInstalledApplications(0);
		try
		{
			JSONArray appsStatsResult;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				appsStatsResult = getAppsStatsOnNewVersion(apps);
				promise.resolve(appsStatsResult);
			}
			else
			{
				getAppsStatsOnOldVersion(pm, apps, new OnGetAppsStatsListener()
				{
					@Override
					public void onGetStats(JSONArray appsStats)
					{
						promise.resolve(appsStats);
					}

					@Override
					public void onFailure(Exception e)
					{
						Log.e("mce", MessageFormatter.format("[Storage] (onFailure) Exception " + e));
						promise.reject(null);
					}
				});
			}
		}
		catch (Exception e)
		{
			Log.e("mce", MessageFormatter.format("[Storage] (getCacheSize) Exception " + e));
			promise.reject(null);
		}

		return promise;
	}

	/**
	 * Lists non-system apps that appear in aggregated usage stats, with label, last-used time and,
	 * on API 26+, app plus data plus cache bytes.
	 */
	public Promise getLastUsedAppsList()
	{
		final Promise promise = new Promise();

		final JSONArray appList = new JSONArray();
		final PackageManager pm = mContext.getPackageManager();

		try
		{
			// Usage stats aggregation needs API 22, so older devices reject immediately.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1)
			{
				promise.reject(null);
				return promise;
			}

			final UsageStatsManager usm = (UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE);
			StorageStatsManager ssm = null;
			// Below API 26 ssm stays null, so no entry gets a "size" key.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				ssm = (StorageStatsManager) mContext.getSystemService(Context.STORAGE_STATS_SERVICE);

			if (usm != null)
			{
				// The query window starts at a fixed calendar day. Fields not set here, such as
				// the hour, keep their current values.
				final Calendar cal = Calendar.getInstance();
				cal.set(Calendar.DATE, 1);
				cal.set(Calendar.MONTH, Calendar.JANUARY);
				cal.set(Calendar.YEAR, 2017);
				long startTime = cal.getTimeInMillis();
				// The map is keyed by package name, with one aggregated UsageStats per package.
				final Map<String, UsageStats> stats = usm.queryAndAggregateUsageStats(startTime, System.currentTimeMillis());

				final Set<String> keys = stats.keySet();

				ApplicationInfo appInfo;

				if (!stats.isEmpty())
					for (String key : keys)
					{
						final JSONObject app = new JSONObject();
						try
						{
							// System apps are skipped before any JSON is written for them.
							if (ApplicationUtils.isSystemApp(mContext, key))
								continue;

							final long time = stats.get(key).getLastTimeUsed();

							app.put("packageName", key);
							app.put("label", ApplicationUtils.GetPackageLabel(mContext, key));
							app.put("lastUsed", time);
							// The size lookup has its own try, so a package that can no longer be
							// resolved is still listed, just without "size".
							try
							{
								appInfo = pm.getApplicationInfo(key, 0);
								if (appInfo != null && ssm != null)
								{
									StorageStats storageStats = ssm.queryStatsForUid( appInfo.storageUuid, appInfo.uid);
									app.put("size", storageStats.getAppBytes() +
										storageStats.getDataBytes() + storageStats.getCacheBytes());
								}
							}
							catch (PackageManager.NameNotFoundException nnf)
							{
								Log.e("mce", MessageFormatter.format("[Storage] (getLastUsedAppsList) " +
									"failed to put app SIZE in result: " + nnf));
							}
							appList.put(app);
						}
						catch (Exception e)
						{
							Log.e("mce", MessageFormatter.format("[Storage] (getLastUsedAppsList) " +
								"failed to put app stats in result: " + e));
						}
					}
			}
			else
				promise.reject(null);
		}
		catch (Exception e)
		{
			Log.e("mce", MessageFormatter.format("[Storage] (getLastUsedAppsList) Exception: " + e));
			promise.reject(null);
		}

		promise.resolve(appList);
		return promise;
	}

	/**
	 * The result nests counts by storage ordinal, then content ordinal. For example, storageTypes
	 * [0] and contentTypes [1,2] give {"0":{"1":{"quantity":..,"size":..},"2":{..}}}. Each storage
	 * type is paired with every content type.
	 */
	public Promise getStorageContentList(JSONArray storageTypes, JSONArray contentTypes)
	{
		final Promise promise = new Promise();

		// A failed permission check rejects with "missingPermission" and runs no queries.
		if(!hasPermissionForContentType(storageTypes, contentTypes))
		{
			promise.reject("missingPermission");
			return promise;
		}

		final JSONObject result = new JSONObject();

		final StorageType[] storageTypeArr = StorageType.values();
		final ContentType[] contentTypeArr = ContentType.values();
		final int storageLength = storageTypes.length();
		final int contentLength = contentTypes.length();
		try
		{
			for (int i = 0; i < storageLength; i++)
			{
				final int storageType = storageTypes.getInt(i);
				final JSONObject smallResult = new JSONObject();
				for (int j = 0; j < contentLength; j++)
				{
					final int contentType = contentTypes.getInt(j);
					// The ints index the enum arrays directly. An out-of-range value throws, the
					// catch below logs it, and the partially filled result is still resolved.
					Cursor data = queryContentByEnum(mContext, storageTypeArr[storageType], contentTypeArr[contentType]);
					// countFilesAndSumSize closes the cursor, so it must not be used after this
					// call.
					JSONObject countAndSize = countFilesAndSumSize(data);
					smallResult.put(String.valueOf(contentType), countAndSize);
				}
				result.put(String.valueOf(storageType), smallResult);
			}
		}
		catch (Exception e)
		{
			Log.e("mce", MessageFormatter.format("[Storage] (getStorageContentList) Exception: " + e));
		}

		promise.resolve(result);
		return promise;
	}

	/**
	 * On API 30+ the answer comes from the mounted volume list. Older versions read "Present" from
	 * StorageInfo and default to false.
	 */
	public Promise isSdCardInserted()
	{
		final Promise promise = new Promise();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			StorageManager storageManager = (StorageManager) mContext.getSystemService(mContext.STORAGE_SERVICE);
			List<StorageVolume> volumes = storageManager.getStorageVolumes();
			// With fewer than two volumes only the primary storage exists, so there can be no
			// removable card.
			if (volumes.size() < 2)
			{
				promise.resolve(false);
				return promise;
			}
			boolean isInserted = false;
			for (StorageVolume volume : volumes)
			{
				// Volumes that have no directory are skipped.
				File dir = volume.getDirectory();
				if (dir == null)
					continue;
				String directoryString = dir.toString();
				// SD card volumes are mounted under a "XXXX-XXXX" hex volume id
				Pattern pattern = Pattern.compile(".*[0-9A-F]{4}[-][0-9A-F]{4}.*");
				Matcher matcher = pattern.matcher(directoryString);
				// The first directory path containing four uppercase hex digits, a dash and four
				// more ends the search with true.
				if (matcher.matches())
				{
					isInserted = true;
					break;
				}
			}
			promise.resolve(isInserted);
			return promise;
		}

		StorageInfo sInfo = new StorageInfo(mContext);
		final JSONObject SDCardInfo = sInfo.GetSDCardInfo();
		promise.resolve(SDCardInfo.optBoolean("Present", false));
		return promise;
	}

	//check that device internal memory can accommodate the given size
	public Promise isStorageFull(final Context context, final int size)
	{
		// Resolves true when the requested size exceeds the "Free" value of "DeviceMemory", in
		// whatever unit StorageInfo reports. A missing "Free" reads as -1, so any non-negative
		// size resolves true. A missing "DeviceMemory" or an exception rejects with null.
		final Promise promise = new Promise();
		try
		{
			StorageInfo si = new StorageInfo(context);
			JSONObject storageInfo = si.GetStorageInfoEx(false);

			JSONObject deviceMemInfo = storageInfo.optJSONObject("DeviceMemory");

			if (deviceMemInfo != null)
			{
				int free = deviceMemInfo.optInt("Free", -1);
				promise.resolve(size > free);
				return promise;
			}
		}
		catch (Exception e)
		{
			Log.e("mce", MessageFormatter.format("[Storage] (isStorageFull) Exception " + e));
		}
		promise.reject(null);
		return promise;
	}

	//Launch Android File manager
	public Promise openDeviceFileManager()
	{
		// The promise resolves with null when the launched activity returns, whatever its result
		// code, and rejects with null when no activity can handle the intent.
		final Promise promise = new Promise();
		Intent intent;
		// For one manufacturer, the launch intent of its own file app is used with that app's
		// launch action. Every other device gets a generic view intent for any MIME type.
		if (Build.MANUFACTURER.equalsIgnoreCase("samsung"))
		{
			PackageManager packageManager = mContext.getPackageManager();
			intent = packageManager.getLaunchIntentForPackage("com.sec.android.app.myfiles");
			if (intent != null)
				intent.setAction("samsung.myfiles.intent.action.LAUNCH_MY_FILES");
		}
		else
		{
			intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setType("*/*");
		}

		if (ActivityForResult.isIntentWorks(mContext, intent))
		{
			ActivityForResult.ActivityResultRunnable activityResult = new ActivityForResult.ActivityResultRunnable()
			{
				@Override
				public void run(int code, Intent data)
				{
					promise.resolve(null);
				}
			};

			// The flag is added just before launch, only on the path where the intent was found to
			// work.
			intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

			ActivityForResult.startActivityForResult(mContext, intent, activityResult);
		}
		else
			promise.reject(null);

		return promise;
	}

	//Get and Launch Android Gallery
	@SuppressLint("InlinedApi")
	public Promise openDeviceGallery()
	{
		final Promise promise = new Promise();
		try
		{
			// The selector intent asks the system for the app registered under the gallery
			// category. The promise then settles the same way as in openDeviceFileManager.
			Intent intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN,
				Intent.CATEGORY_APP_GALLERY);

			if (ActivityForResult.isIntentWorks(mContext, intent))
			{
				ActivityForResult.ActivityResultRunnable activityResult = new ActivityForResult.ActivityResultRunnable()
				{
					@Override
					public void run(int code, Intent data)
					{
						promise.resolve(null);
					}
				};
				intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				ActivityForResult.startActivityForResult(mContext, intent, activityResult);
			}
			else
				promise.reject(null);
		}
		catch (Exception e)
		{
			Log.e("mce", MessageFormatter.format("[Storage] (launchDeviceGallery) Exception: " + e));
			promise.reject(null);
		}
		return promise;
	}

	public Promise openFileManagerAudio()
	{
		final Promise promise = new Promise();
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		String[] mimeTypes = { "audio/wav", "audio/mp3", "audio/m4a", "audio/mpeg", "audio/aac", "audio/ogg", "audio/midi" };
		intent.setType("*/*");
		intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

		if (ActivityForResult.isIntentWorks(mContext, intent))
		{
			ActivityForResult.ActivityResultRunnable activityResult = new ActivityForResult.ActivityResultRunnable()
			{
				@Override
				public void run(int code, Intent data)
				{
					promise.resolve(null);
				}
			};

			intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

			ActivityForResult.startActivityForResult(mContext, intent, activityResult);
		}
		else
			promise.reject(null);

		return promise;
	}

	/**
	 * Pairs storageTypes[i] with contentTypes[i] by position, over the length of contentTypes. A
	 * missing storage entry reads as -1. An empty contentTypes returns true.
	 */
	private boolean hasPermissionForContentType(JSONArray storageTypes, JSONArray contentTypes)
	{
		for(int i = 0; i < contentTypes.length(); i++)
		{
			int contentType = contentTypes.optInt(i, -1);
			int storageType = storageTypes.optInt(i, -1);
			// The granular media permissions apply only when both the device and the app target
			// are API 33+.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
				mContext.getApplicationContext().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.TIRAMISU)
			{
				// Since && binds tighter than ||, each group of three lines is one condition: the
				// media type is requested, its read permission is missing, and all-files access is
				// missing.
				if (contentType == ContentType.Audio.ordinal() &&
					!PermissionManager.hasReadAudiosPermission(mContext) &&
					!PermissionManager.hasManageExternalStoragePermission() ||
					contentType == ContentType.Image.ordinal() &&
						!PermissionManager.hasReadImagesPermission(mContext) &&
						!PermissionManager.hasManageExternalStoragePermission() ||
					contentType == ContentType.Video.ordinal() &&
						!PermissionManager.hasReadVideosPermission(mContext) &&
						!PermissionManager.hasManageExternalStoragePermission())
				{
					Log.e("mce", MessageFormatter.format("[Storage] (hasPermissionForContentType) "
						+ ContentType.values()[contentType] + " is requested but permission is not granted"));
					return false;
				}
				else if (contentType == ContentType.Documents.ordinal() &&
					(!PermissionManager.hasManageExternalStoragePermission()))
				{
					// A missing Documents or external-storage permission is only logged. The check
					// still passes and the loop moves on.
					Log.e("mce", MessageFormatter.format("[Storage] (hasPermissionForContentType) Documents" +
						" is requested but permission is not granted"));
				}
				else if (storageType == StorageType.External.ordinal() &&
					!PermissionManager.hasManageExternalStoragePermission())
					Log.e("mce", MessageFormatter.format("[Storage] (hasPermissionForContentType) External" +
						" Storage is requested but permission is not granted"));
			}
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
			{
				// On API 30 to 32, audio, image and video need READ_EXTERNAL_STORAGE or all-files
				// access.
				if ((contentType == ContentType.Audio.ordinal() ||
					contentType == ContentType.Image.ordinal() ||
					contentType == ContentType.Video.ordinal()) &&
					!PermissionManager.hasReadExternalStorage(mContext) &&
					!PermissionManager.hasManageExternalStoragePermission())
				{
					Log.e("mce", MessageFormatter.format("[Storage] (hasPermissionForContentType) " +
						ContentType.values()[contentType] + " is requested but READ_EXTERNAL_STORAGE is not granted."));
					return false;
				}
				if ((contentType == ContentType.Documents.ordinal()) &&
					!PermissionManager.hasManageExternalStoragePermission())
				{
					Log.e("mce", MessageFormatter.format("[Storage] (hasPermissionForContentType) Documents" +
						" is requested but permission is not granted"));
				}
				else if (storageType == StorageType.External.ordinal() &&
					!PermissionManager.hasManageExternalStoragePermission())
					Log.e("mce", MessageFormatter.format("[Storage] (hasPermissionForContentType) External Storage" +
						" is requested but permission is not granted"));
			}
			else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				// On API 23 to 29, every content type needs READ_EXTERNAL_STORAGE. Below API 23
				// nothing is checked and the result is true.
				if(!PermissionManager.hasReadExternalStorage(mContext))
					return false;
			}
		}
		return true;
	}

	/**
	 * The count comes from getCount, and the size sums the SIZE column over all rows. For example,
	 * rows of 100, 200 and 0 bytes give quantity 3 and size 300. Without a SIZE column the size
	 * stays 0 but the count is kept. A null cursor gives 0 and 0. The cursor is always closed in
	 * finally.
	 */
	public static JSONObject countFilesAndSumSize(Cursor cursor)
	{
		final JSONObject result = new JSONObject();
		try
		{
			long size = 0;
			int quantity = 0;

			if (cursor != null)
			{
				final int columnSize = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
				quantity = cursor.getCount();
				if (columnSize > -1)
				{
					while (cursor.moveToNext())
						size += cursor.getLong(columnSize);
				}
			}

			result.put("quantity", quantity);
			result.put("size", size);
		}
		catch (JSONException e)
		{
			Log.e("mce", MessageFormatter.format("[Storage] (countFilesAndSumSize) Exception: " + e));
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return result;
	}

	public Cursor queryContentByEnum(final Context context, final StorageType storageType, final ContentType contentType)
	{
		final String[] projection;
		// The order matters: queryFilesFromDevice reads index 0 as the file path and, on API 29+,
		// index 2 as the volume name.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			projection = new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.VOLUME_NAME};
		else
			projection = new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE};

		try
		{
			final String sortField = MediaStore.MediaColumns.DATA + " ASC";
			switch (contentType)
			{
				case Audio:
					// Media collections pass no extra selection, so only the volume filter built
					// by queryFilesFromDevice applies.
					return queryFilesFromDevice(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null,
						sortField, storageType == StorageType.Internal, true);

				case Image:
					return queryFilesFromDevice(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null,
						sortField, storageType == StorageType.Internal, true);

				case Video:
					return queryFilesFromDevice(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null,
						sortField,storageType == StorageType.Internal, true);

				case Documents:
					// Documents are matched by file extension in the Files collection of the
					// "external" volume. The extension conditions are bracketed, so their ORs stay
					// under the volume filter they are appended after.
					final Uri sourceUri = MediaStore.Files.getContentUri("external");
					final List<String> extensions = Arrays.asList("pdf", "csv", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt", "html", "rtx", "rtf", "txt");
					final String selection = "(" + buildSelectionForExtension(extensions) + ")";
					return queryFilesFromDevice(context, sourceUri, projection, selection, sortField, storageType == StorageType.Internal, true);
			}
		}
		catch (final Exception e)
		{
			Log.e("mce", MessageFormatter.format("[Storage] (queryContentByEnum) Exception: " + e));
		}

		// Reached for Temporary, which has no case, and after a logged exception. Callers then
		// receive a null cursor.
		return null;
	}

	/**
	 * Builds the volume filter. On API 29+ it compares volume_name with "external_primary", using
	 * LIKE for internal and NOT LIKE for external. Older versions match the _data path against "%"
	 * plus the primary storage path plus "%". For example, on API 29+ with internal true and an
	 * extra selection S, the filter is "volume_name LIKE ? AND NOT _data LIKE '/system/%' AND S"
	 * with argument "external_primary". With useExternalPrimary false, no filter is sent. An
	 * exception returns null.
	 */
	public Cursor queryFilesFromDevice(Context context, Uri contentUri, String[] projection,
									   String extraSelection, String sortField, boolean internal, boolean useExternalPrimary)
	{
		Cursor cursor = null;
		final int indexExternalPrimarySelect = 2;
		final int indexExternalPrimary = 1;
		// Below API 29 both values are 0. Then the selection column is the path, and the argument
		// is the path pattern instead of the volume name.
		final int index = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? indexExternalPrimary : 0;
		final int indexExternalPrimaryForSelect = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? indexExternalPrimarySelect : 0;
		try
		{
			final String select = internal ? extraSelection == null ?
				projection[index == 0 ? 0 : indexExternalPrimaryForSelect] + " LIKE ? " :
				projection[index == 0 ? 0 : indexExternalPrimaryForSelect] + " LIKE ? AND NOT " + projection[0] + " LIKE '/system/%' AND " + extraSelection :
				extraSelection == null ?
					projection[index == 0 ? 0 : indexExternalPrimaryForSelect] + " NOT LIKE ? " :
					projection[index == 0 ? 0 : indexExternalPrimaryForSelect] + " NOT LIKE ? AND " + extraSelection;

			final String[] selectionArgs = new String[]{
				index != 0 ? "external_primary" :
					"%" + Environment.getExternalStorageDirectory().getAbsolutePath() + "%"
			};
			cursor = context.getContentResolver().query(
				contentUri, projection, useExternalPrimary ? select : null,
				useExternalPrimary ? selectionArgs : null, sortField);
		}
		catch (Exception e)
		{
			Log.e("mce", MessageFormatter.format("[Storage] (queryFilesFromDevice) Exception: " + e));
		}
		return cursor;
	}

	/**
	 * Fetches each app's info again to get its storageUuid and reads only the cache bytes. One try
	 * surrounds the whole loop, so the first failure ends it and the array holds only the apps
	 * processed before it.
	 */
	private JSONArray getAppsStatsOnNewVersion(List<ApplicationInfo> apps)
	{
		final JSONArray jsonArray = new JSONArray();
		StorageStatsManager ssm = (StorageStatsManager) mContext.getSystemService(Context.STORAGE_STATS_SERVICE);
		try
		{
			for (ApplicationInfo app : apps)
			{
				StorageStats storageStats = ssm.queryStatsForUid( mContext.getPackageManager()
					.getApplicationInfo(app.packageName, 0).storageUuid, app.uid);
				long cacheSize = storageStats.getCacheBytes();
				jsonArray.put(getPackageAndCacheSizeJsonObject(app.packageName, cacheSize));
			}
		}
		catch (Exception e)
		{
			Log.e("mce", MessageFormatter.format("[Storage] (getAppsStatsOnNewVersion) Exception " + e));
		}
		return jsonArray;
	}

	/**
	 * Invokes getPackageSizeInfo reflectively, once per app, with an observer. The observers
	 * append to one shared array, so entries follow callback completion order, not the order of
	 * the app list.
	 */
	private void getAppsStatsOnOldVersion(PackageManager pm,final List<ApplicationInfo> apps, final OnGetAppsStatsListener onGetStatsListener)
	{
		final JSONArray jsonArray = new JSONArray();
		try
		{
			for (final ApplicationInfo app : apps)
			{
				Method getPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
				getPackageSizeInfo.invoke(pm, app.packageName,
					new IPackageStatsObserver.Stub()
					{
						@Override
						public void onGetStatsCompleted(PackageStats packageStats, boolean succeeded)
						{
							try
							{
								long cacheSize = packageStats.cacheSize;
								jsonArray.put(toPackageCacheJson(Storage.this, app.packageName, cacheSize));

								// Completion is detected by count. The listener receives the array
								// once it holds one entry per installed app.
								if (jsonArray.length() == apps.size())
									onGetStatsListener.onGetStats(jsonArray);
							}
							catch (Exception e)
							{
								Log.e("mce", MessageFormatter.format("[Storage] (onGetStatsCompleted) Exception " + e));
								// Every callback that throws reports its own failure, so the
								// listener may receive onFailure more than once.
								onGetStatsListener.onFailure(e);
							}
						}
					});
			}
		}
		catch (Exception e)
		{
			Log.e("mce", MessageFormatter.format("[Storage] (getAppsStatsOnOldVersion) Exception " + e));
			onGetStatsListener.onFailure(e);
		}
	}

	/**
	 * Gives both stats paths the same entry shape, {"packageName": name, "cacheSize": bytes}.
	 */
	private JSONObject getPackageAndCacheSizeJsonObject(String packageName, long cacheSize) throws JSONException
	{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("packageName", packageName);
		jsonObject.put("cacheSize", cacheSize);
		return jsonObject;
	}

	/**
	 * Lets the static-context callback reach the private builder through an explicit instance.
	 */
	public static JSONObject toPackageCacheJson(Storage storage,String app, long cacheSize) throws JSONException
	{
		return storage.getPackageAndCacheSizeJsonObject(app, cacheSize);
	}

	@Override
	public void setServiceName()
	{
		mServiceName = "storage";
	}

	@Override
	public void setServiceMethodsMap()
	{
		//Key: Global service method key (request), Value: method name
		mServiceMethodsMap.put(IPC.request.GET_STORAGE_CONTENT_LIST, "getStorageContentList");
		// Each request key maps to the Java method name used to dispatch the call.
		mServiceMethodsMap.put(IPC.request.GET_LAST_USED_APPS_LIST, "getLastUsedAppsList");
		mServiceMethodsMap.put(IPC.request.OPEN_DEVICE_GALLERY, "openDeviceGallery");
		mServiceMethodsMap.put(IPC.request.OPEN_DEVICE_FILE_MANAGER, "openDeviceFileManager");
		mServiceMethodsMap.put(IPC.request.IS_SDCARD_INSERTED, "isSdCardInserted");
		mServiceMethodsMap.put(IPC.request.OPEN_DEVICE_FILE_MANAGER_AUDIO, "openFileManagerAudio");
		mServiceMethodsMap.put(IPC.request.GET_CACHE_SIZE, "getCacheSize");

		//Key: Native method name, Value: array of parameter names
		mNativeMethodParamNames.put("getStorageContentList", new String[] { "storageTypes", "contentTypes" });
		// The names listed for a method must match its parameters in count and order.
		mNativeMethodParamNames.put("getLastUsedAppsList", new String[] {});
		mNativeMethodParamNames.put("openDeviceGallery", new String[] {});
		mNativeMethodParamNames.put("openDeviceFileManager", new String[] {});
		mNativeMethodParamNames.put("isSdCardInserted", new String[] {});
		mNativeMethodParamNames.put("openFileManagerAudio", new String[] {});

		//Key: Native method name, Value: array of parameter types
		mNativeMethodParamTypes.put("getStorageContentList", new Class[] { JSONArray.class, JSONArray.class });
		mNativeMethodParamTypes.put("getLastUsedAppsList", new Class[] {});
		mNativeMethodParamTypes.put("openDeviceGallery", new Class[] {});
		mNativeMethodParamTypes.put("openDeviceFileManager", new Class[] {});
		mNativeMethodParamTypes.put("isSdCardInserted", new Class[] {});
		mNativeMethodParamTypes.put("openFileManagerAudio", new Class[] {});
	}
}

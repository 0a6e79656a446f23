/*
 * Groups integer request codes as static final constants in nested classes. Device reads some of
 * them when it builds cacheableIds. Info keys run from 1 to 22 and setting keys from 23 to 45.
 * Execute codes run from 1 to 27 and suggestion codes from 28 to 61. As compile-time constants,
 * these values are copied into the code that uses them, so that code must be recompiled whenever
 * one changes.
 */
package com.dortatix.framework.services.device;

/**
 * Key codes of the Device service: info keys for getDeviceInfo, setting keys for get/setSettings
 * (numbered on from the info keys, as both caches share ResultCache.cacheableIds), and execute codes
 * (execute and suggestion codes share the execute command). DeviceCapabilities
 * lists the field names of these nested classes.
 */
public class Types {

	/**
	 * Everything here is static, so an instance carries no state.
	 */
	public Types() {
	}

	/**
	 * Keys sent in getDeviceInfo requests. Only 1 to 4 are added to cacheableIds by Device.
	 */
	public static class InfoTypes {
		/**
		 * Codes 1 to 4 form the list Device marks as cacheable, so their successful answers are
		 * served from the result cache on later requests.
		 */
		public static final int generalEid = 1;
		public static final int generalDeviceModel = 2;
		public static final int generalFrameworkVersion = 3;
		public static final int generalCapabilities = 4;
		/**
		 * From here to 22, Device does not add the keys to cacheableIds, so each request calls
		 * ResultLookup again.
		 */
		public static final int generalInstalledApps = 5;
		public static final int generalUnknownApps = 6;
		public static final int generalLastUsedApps = 7;
		public static final int batteryInfo = 8;
		public static final int batteryUsageSinceCharge = 9;
		public static final int batteryAverageLifeMsec = 10;
		public static final int storageInfo = 11;
		public static final int storageSDCardInfo = 12;
		public static final int storageAppsUsage = 13;
		public static final int systemTotalRam = 14;
		public static final int systemAvailableRam = 15;
		public static final int systemRooted = 16;
		public static final int systemGoogleAccount = 17;
		/**
		 * Info keys stop at 22. Adding a key 23 here would clash with the first setting key.
		 */
		public static final int systemScreenOn = 18;
		public static final int systemKeyguardOn = 19;
		public static final int systemKeyguardSecure = 20;
		public static final int connectivityDataAppsUsage = 21;
		public static final int sensorsList = 22;
	}

	/**
	 * Keys for getSettings and setSettings. They start at 23 so that no setting key equals an info
	 * key in the shared cacheableIds set.
	 */
	public static class SettingTypes {
		/**
		 * This first setting key must stay above the last info key, 22.
		 */
		public static final int connectivityAirplaneModeEnabled = 23;
		public static final int connectivityApn = 24;
		public static final int displayAutoBrightnessEnabled = 25;
		public static final int connectivityBluetoothEnabled = 26;
		public static final int connectivityBluetoothDiscoverable = 27;
		public static final int systemDNDStatus = 28;
		public static final int connectivityDataRoamingEnabled = 29;
		public static final int connectivityDataEnabled = 30;
		public static final int systemDataSync = 31;
		public static final int systemFRPEnabled = 32;
		public static final int connectivityGPSEnabled = 33;
		public static final int connectivityNetworkLocationEnabled = 34;
		public static final int connectivityHotSpotEnabled = 35;
		public static final int displayLiveWallpaper = 36;
		public static final int connectivityNFCEnabled = 37;
		public static final int systemPermissionData = 38;
		public static final int systemPowerSavingMode = 39;
		public static final int displayBrightnessLevel = 40;
		public static final int displayScreenOffTimeout = 41;
		public static final int connectivitySimCardExists = 42;
		public static final int connectivityWifiEnabled = 43;
		public static final int displayKeepScreenOn = 44;
		/**
		 * Setting keys stop at 45. A new setting key would take 46.
		 */
		public static final int connectivityWifiP2pEnabled = 45;
	}

	/**
	 * Sent as the keyCode of Device.execute. These values overlap the info keys, but they arrive
	 * through a different request and are checked against executeCache instead of resultCache.
	 */
	public static class ExecuteTypes {
		/**
		 * Execute codes start again at 1, independent of the info and setting keys.
		 */
		public static final int diagnosticsStartTest = 1;
		public static final int diagnosticsStartTestSkipped = 2;
		public static final int diagnosticsTestAbort = 3;
		public static final int diagnosticsTestSkip = 4;
		public static final int diagnosticsTestAnswer = 5;
		public static final int permissionsAssert = 6;
		public static final int generalCreateShortcut = 7;
		public static final int batteryDrain = 8;
		public static final int systemFactoryReset = 9;
		public static final int systemOTAUpdate = 10;
		public static final int connectivityPingTest = 11;
		public static final int generalScanQR = 12;
		public static final int storageSearchMarket = 13;
		public static final int systemCloseProcess = 14;
		public static final int storageUninstallPackage = 15;
		public static final int generalAddressInfo = 16;
		public static final int generalApplicationIcons = 17;
		public static final int storageMultimedia = 18;
		public static final int systemLaunchRecentApps = 19;
		public static final int generalOpenAppSettings = 20;
		public static final int generalOpenApplication = 21;
		public static final int generalOpenApplicationInfo = 22;
		public static final int generalOpenBrowser = 23;
		public static final int generalOpenDialer = 24;
		public static final int connectivityResetApn = 25;
		public static final int generalStartTransfer = 26;
		/**
		 * The last execute code is 27. Suggestion codes take up the numbers from 28 on.
		 */
		public static final int permissionsUsageStatsScreen = 27;
	}

	/**
	 * Each suggestion code runs SuggestionInternal.handleSuggestion; params[0].value names the
	 * suggestion (the field name).
	 */
	public static class SuggestionTypes {
		/**
		 * Starts right after the last execute code, so both ranges can share execute's keyCode
		 * without overlapping.
		 */
		public static final int suggestionApnScreen = 28;
		public static final int suggestionSecurityScreen = 29;
		public static final int suggestionPowerSavingModeScreen = 30;
		public static final int suggestionPowerHTC = 31;
		public static final int suggestionApplicationManager = 32;
		public static final int suggestionAutoRestart = 33;
		public static final int suggestionBatteryScreen = 34;
		public static final int suggestionOpenDefaultBrowser = 35;
		public static final int suggestionInternalStorageScreen = 36;
		public static final int suggestionExternalStorageScreen = 37;
		public static final int suggestionMemoryInfo = 38;
		public static final int suggestionDeviceAdminScreen = 39;
		public static final int suggestionAboutScreen = 40;
		public static final int suggestionAccountsSettingsScreen = 41;
		public static final int suggestionDeviceSettings = 42;
		public static final int suggestionDeveloperOptionsScreen = 43;
		public static final int suggestionBluetoothSettingsScreen = 44;
		public static final int suggestionHTCDiagnosticsAppScreen = 45;
		public static final int suggestionCallsSettingsScreen = 46;
		public static final int suggestionDialerSprintMenu = 47;
		public static final int suggestionDialerPrlUpdate = 48;
		public static final int suggestionSoundsAndVibrationScreen = 49;
		public static final int suggestionAirplaneModeScreen = 50;
		public static final int suggestionWifiSettingsScreen = 51;
		public static final int suggestionWifiNetworksScreen = 52;
		public static final int suggestionOpenBrowserInfo = 53;
		public static final int suggestionWallpaperPicker = 54;
		public static final int suggestionMobileNetworksScreen = 55;
		public static final int suggestionCameraInfo = 56;
		public static final int suggestionNFCSettingsScreen = 57;
		public static final int suggestionDataUsageScreen = 58;
		public static final int suggestionDisplaySettingsScreen = 59;
		public static final int suggestionLanguageAndInputScreen = 60;
		/**
		 * Suggestions end at 61. A new suggestion takes 62, and a new execute code cannot reuse
		 * any value from 28 to 61.
		 */
		public static final int suggestionBackAndRestoreScreen = 61;
	}
}

package settings;

import com.dortatix.framework.services.device.Device;
import com.dortatix.framework.services.device.Result;
import com.dortatix.framework.services.device.Types.SettingTypes;
import com.dortatix.framework.services.device.settings.SettingsInternal;

import deviceinfo.ResultCode;

/**
 * Runs the Device service's setting keys on SettingsInternal. A key without a getter or setter
 * answers notSupported.
 */
public class SettingsManager {

	private final SettingsInternal mSettings;

	public SettingsManager(Device device) {
		mSettings = new SettingsInternal(device.mContext);
	}

	public Result getSetting(int key) {
		switch (key) {
			case SettingTypes.connectivityAirplaneModeEnabled: return mSettings.getAirplaneModeState();
			case SettingTypes.connectivityApn: return mSettings.getApn();
			case SettingTypes.displayAutoBrightnessEnabled: return mSettings.getAutoScreenBrightnessState();
			case SettingTypes.connectivityBluetoothEnabled: return mSettings.getBluetoothState();
			case SettingTypes.connectivityBluetoothDiscoverable: return mSettings.getIsBluetoothDiscoverable();
			case SettingTypes.systemDNDStatus: return mSettings.getDNDStatus();
			case SettingTypes.connectivityDataRoamingEnabled: return mSettings.getDataRoamingState();
			case SettingTypes.connectivityDataEnabled: return mSettings.getDataState();
			case SettingTypes.systemDataSync: return mSettings.getDataSync();
			case SettingTypes.systemFRPEnabled: return mSettings.getFRPEnabled();
			case SettingTypes.connectivityGPSEnabled: return mSettings.getGPSState();
			case SettingTypes.connectivityNetworkLocationEnabled: return mSettings.getNetworkLocationState();
			case SettingTypes.connectivityHotSpotEnabled: return mSettings.getHotSpotEnabled();
			case SettingTypes.displayLiveWallpaper: return mSettings.getLiveWallpaper();
			case SettingTypes.connectivityNFCEnabled: return mSettings.getNFCState();
			case SettingTypes.systemPermissionData: return mSettings.getPermissionData();
			case SettingTypes.systemPowerSavingMode: return mSettings.getPowerSavingMode();
			case SettingTypes.displayBrightnessLevel: return mSettings.getScreenBrightnessLevel();
			case SettingTypes.displayScreenOffTimeout: return mSettings.getScreenOffTimeout();
			case SettingTypes.connectivitySimCardExists: return mSettings.getSimCardExistence();
			case SettingTypes.connectivityWifiEnabled: return mSettings.getWifiState();
			default: return notSupported();
		}
	}

	public Result setSetting(int key, String value) {
		switch (key) {
			case SettingTypes.displayKeepScreenOn: return mSettings.keepDeviceScreenOn(value);
			case SettingTypes.connectivityAirplaneModeEnabled: return mSettings.setAirplaneModeState(value);
			case SettingTypes.displayAutoBrightnessEnabled: return mSettings.setAutoScreenBrightnessState(value);
			case SettingTypes.connectivityBluetoothDiscoverable: return mSettings.setBluetoothDiscoverable(value);
			case SettingTypes.connectivityBluetoothEnabled: return mSettings.setBluetoothState(value);
			case SettingTypes.connectivityDataRoamingEnabled: return mSettings.setDataRoamingState(value);
			case SettingTypes.connectivityGPSEnabled: return mSettings.setGPSState(value);
			case SettingTypes.connectivityHotSpotEnabled: return mSettings.setHotSpotEnabled(value);
			case SettingTypes.connectivityNFCEnabled: return mSettings.setNFCState(value);
			case SettingTypes.displayBrightnessLevel: return mSettings.setScreenBrightnessLevel(value);
			case SettingTypes.displayScreenOffTimeout: return mSettings.setScreenOffTimeout(value);
			case SettingTypes.connectivityWifiP2pEnabled: return mSettings.setWifiP2pEnabled(value);
			case SettingTypes.connectivityWifiEnabled: return mSettings.setWifiState(value);
			default: return notSupported();
		}
	}

	static Result notSupported() {
		Result result = new Result();
		result.setErrorCode(ResultCode.notSupported);
		return result;
	}
}

package deviceinfo;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.dortatix.framework.services.device.Device;
import com.dortatix.framework.services.device.Result;
import com.dortatix.framework.services.device.Types.InfoTypes;
import com.dortatix.framework.services.device.helpers.DeviceUtilites;
import com.dortatix.framework.services.device.helpers.utils.ApplicationUtils;
import com.dortatix.framework.services.device.helpers.utils.SystemUtils;
import com.dortatix.frameworkhost.FrameworkHostService;

import org.json.JSONObject;

import logging.MessageFormatter;

/**
 * Answers the Device service's info keys from the DeviceUtilites helpers. A key without a helper
 * answers notSupported; a helper that throws answers generalError.
 */
public class ResultLookup {

	private final Context mContext;

	public ResultLookup(Device device) {
		mContext = device.mContext;
	}

	public Result getInfo(int key) {
		Result result = new Result();
		try {
			DeviceUtilites utils = DeviceUtilites.getInstance(mContext);
			Object answer;
			switch (key) {
				case InfoTypes.generalEid: answer = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID); break;
				case InfoTypes.generalDeviceModel: answer = Build.MODEL; break;
				case InfoTypes.generalFrameworkVersion: answer = FrameworkHostService.frameworkVersion; break;
				case InfoTypes.generalCapabilities: answer = utils.getDeviceCapabilities().GetCapabilities(Build.VERSION.SDK_INT); break;
				case InfoTypes.generalInstalledApps: answer = ApplicationUtils.GetInstalledAppsInformation(mContext); break;
				case InfoTypes.generalUnknownApps: answer = utils.getApplicationUtils().GetUserInstalledAppsInformation(mContext); break;
				case InfoTypes.generalLastUsedApps: answer = new JSONObject(ApplicationUtils.GetLastUsedApplications(mContext)); break;
				case InfoTypes.batteryInfo: answer = utils.getBatteryInfoUtil().GetBatteryInfo(); break;
				case InfoTypes.batteryUsageSinceCharge: answer = utils.getBatteryUsageUtil().GetUsage(); break;
				case InfoTypes.batteryAverageLifeMsec: answer = utils.getBatteryInfoUtil().GetBatteryAverageLife(); break;
				case InfoTypes.storageInfo: answer = utils.getStorageUtil().GetStorageInfo(); break;
				case InfoTypes.storageSDCardInfo: answer = utils.getStorageUtil().GetSDCardInfo(); break;
				case InfoTypes.storageAppsUsage: answer = utils.getStorageUtil().GetAppsStorageUsage(); break;
				case InfoTypes.systemTotalRam: answer = utils.getSystemUtils().GetTotalRamMemory(mContext); break;
				case InfoTypes.systemAvailableRam: answer = utils.getSystemUtils().GetAvailableRamMemory(mContext); break;
				case InfoTypes.systemRooted: answer = SystemUtils.IsDeviceRooted(); break;
				case InfoTypes.systemGoogleAccount: answer = SystemUtils.GoogleAccountConfigured(mContext); break;
				case InfoTypes.systemScreenOn: answer = utils.getPowerUtil().GetScreenOn(); break;
				case InfoTypes.systemKeyguardOn: answer = utils.getPowerUtil().GetKeyguardOn(); break;
				case InfoTypes.systemKeyguardSecure: answer = utils.getPowerUtil().GetKeyguardSecure(); break;
				case InfoTypes.sensorsList: answer = utils.getSensorUtil().GetSensors(); break;
				default:
					result.setErrorCode(ResultCode.notSupported);
					return result;
			}
			result.setAnswer(answer);
			result.setErrorCode(ResultCode.success);
		} catch (Exception e) {
			Log.e("mce", MessageFormatter.format("[ResultLookup] (getInfo) Exception, key: " + key + " " + e));
		}
		return result;
	}
}

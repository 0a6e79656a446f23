package printjob;

import android.content.Context;
import android.view.View;

import com.dortatix.framework.services.device.Device;
import com.dortatix.framework.services.device.Types.ExecuteTypes;
import com.dortatix.framework.services.device.Types.SuggestionTypes;
import com.dortatix.framework.services.device.execute.ExecuteInternal;
import com.dortatix.framework.services.device.execute.SuggestionInternal;

import org.json.JSONArray;

import promise.Promise;

/**
 * Two uses share this name: AppActivity keeps its splash view in {@link #view}; the Device service
 * hands each execute code here, which runs it on ExecuteInternal or, for suggestion codes, on
 * SuggestionInternal.
 */
public class PrintJobHandle {

	public View view;

	private Device mDevice;

	public PrintJobHandle() {
	}

	public PrintJobHandle(Device device) {
		mDevice = device;
	}

	/**
	 * The handler that runs the code resolves the promise; an unknown code resolves an empty
	 * result with notSupported.
	 */
	public void handle(int code, JSONArray params, Promise promise) throws Exception {
		Context context = mDevice.mContext;
		ExecuteInternal execute = new ExecuteInternal(context);
		short type = (short) code;
		int diagId = Device.getContextIterator(mDevice);

		if (code >= SuggestionTypes.suggestionApnScreen && code <= SuggestionTypes.suggestionBackAndRestoreScreen) {
			new SuggestionInternal(context).handleSuggestion(code, params, promise);
			return;
		}

		switch (code) {
			case ExecuteTypes.diagnosticsStartTest:
			case ExecuteTypes.diagnosticsStartTestSkipped:
				Device.setDiagEventLastContext(mDevice, diagId);
				execute.startDiagnosticTest(type, params, promise, diagId);
				break;
			case ExecuteTypes.diagnosticsTestAbort:
			case ExecuteTypes.diagnosticsTestSkip:
				execute.diagnosticTestAbort(type, params, promise, Device.getDiagEventLastContext(mDevice), code == ExecuteTypes.diagnosticsTestSkip);
				break;
			case ExecuteTypes.diagnosticsTestAnswer: execute.diagnosticTestAnswer(type, params, promise); break;
			case ExecuteTypes.permissionsAssert: execute.assertPermissions(type, params, promise); break;
			case ExecuteTypes.generalCreateShortcut: execute.createShortcut(type, params, promise); break;
			case ExecuteTypes.batteryDrain: execute.drainBattery(context, type, params, promise); break;
			case ExecuteTypes.systemFactoryReset: execute.executeFactoryReset(type, params, promise, true, diagId); break;
			case ExecuteTypes.systemOTAUpdate: execute.executeOTAUpdate(type, params, promise); break;
			case ExecuteTypes.connectivityPingTest: execute.executePingTest(type, params, promise, diagId); break;
			case ExecuteTypes.generalScanQR: execute.executeScan(type, params, promise); break;
			case ExecuteTypes.storageSearchMarket: execute.executeSearchMarket(type, params, promise); break;
			case ExecuteTypes.systemCloseProcess: execute.executeSystemCloseProcess(type, params, promise); break;
			case ExecuteTypes.storageUninstallPackage: execute.executeUninstallPackage(type, params, promise); break;
			case ExecuteTypes.generalAddressInfo: execute.getAddressInfo(context, type, params, promise); break;
			case ExecuteTypes.generalApplicationIcons: execute.getApplicationIcons(type, params, promise); break;
			case ExecuteTypes.storageMultimedia: execute.getMultimedia(type, params, promise); break;
			case ExecuteTypes.systemLaunchRecentApps: execute.launchRecentApps(type, params, promise); break;
			case ExecuteTypes.generalOpenAppSettings: execute.openAppSettings(type, params, promise); break;
			case ExecuteTypes.generalOpenApplication: execute.openApplicationByPackageName(type, params, promise); break;
			case ExecuteTypes.generalOpenApplicationInfo: execute.openApplicationInfo(type, params, promise); break;
			case ExecuteTypes.generalOpenBrowser: execute.openBrowser(type, params, promise); break;
			case ExecuteTypes.generalOpenDialer: execute.openDialer(type, params, promise); break;
			case ExecuteTypes.connectivityResetApn: execute.resetApn(type, params, promise); break;
			case ExecuteTypes.generalStartTransfer: execute.startTransfer(context, type, params, promise); break;
			case ExecuteTypes.permissionsUsageStatsScreen: execute.startUsageStatsPermissionScreen(type, params, promise); break;
			default:
				promise.resolve(new org.json.JSONObject().put("result", new org.json.JSONObject().put("type", code).put("value", "").put("errorCode", deviceinfo.ResultCode.notSupported.ordinal())));
		}
	}
}

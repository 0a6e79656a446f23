/*
 * Reads the current battery state from the sticky battery-changed broadcast and turns it into a
 * JSON object, and estimates power use per component and per app from a battery-stats object and a
 * power profile. The inner BatteryUsage class keeps running totals (total, Wi-Fi, Bluetooth,
 * system and OS power) that the app-processing methods add to and the misc-processing methods
 * read. Apps should therefore be processed before the misc usage, and GetUsage clears the totals
 * before a new round. Each kind of usage has two paths: one reads the stats object directly, the
 * other parses pre-split string records grouped under "pwi" and "uid". Average battery life comes
 * from history items that are collapsed to level changes and paired into discharge segments.
 */
package com.dortatix.framework.services.device.helpers.battery;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.SignalStrength;
import android.util.Log;
import android.util.SparseArray;

import strings.StringJoins;
import com.dortatix.framework.services.device.helpers.utils.ApplicationUtils;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import logging.MessageFormatter;

/**
 * Holds the context, the power profile and an optional shared stats object. Every intent-based
 * getter fetches a fresh sticky broadcast, so consecutive getters may see different snapshots.
 */
public class BatteryInfo
{
	/**
	 * Built once in the constructor and shared by every BatteryUsage instance for average-power
	 * lookups, and by GetBatteryCapacity.
	 */
	PowerProfile mPowerProfile;
	/**
	 * Read only by InstantiateBatteryUsage, which returns null while this is null.
	 */
	BatteryStatsImpl m_BattStats;
	Context m_ctxContext;
	String m_sBomToRemove;
	
	/**
	 * The stored context feeds every broadcast lookup. With a null context,
	 * getBatteryChangedIntent returns null and the intent-based getters fall back to their
	 * defaults.
	 */
	public BatteryInfo(Context context)
	{
		m_ctxContext = context;
		mPowerProfile = new PowerProfile(m_ctxContext);
		
		// If building the string throws, the field is left empty and construction still completes.
		try
		{
			byte [] bomBytes = new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };

			m_sBomToRemove = new String(bomBytes, StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{m_sBomToRemove = "";}
	}
	
	/**
	 * A non-static inner class, so it reads the outer mPowerProfile and m_ctxContext directly. Its
	 * accumulator fields persist across calls until GetUsage resets them.
	 */
	public class BatteryUsage
	{
		/**
		 * Caller-facing codes that ChangeStatsType maps to platform constants. The trailing notes
		 * name the alternative constant tried when the first lookup returns -1.
		 */
		public static final int STATS_SINCE_CHARGED = 0; //STATS_TOTAL
		public static final int STATS_LAST = 1;
		public static final int STATS_CURRENT = 2;
		public static final int STATS_SINCE_UNPLUGGED = 3; //STATS_UNPLUGGED
		
		/**
		 * Set by ProcessAppUsage to the battery realtime it used for its timers.
		 */
		private long mStatsPeriod = 0;
		/**
		 * Sum of per-app Wi-Fi running time, added in ProcessAppUsage and subtracted in
		 * GetWiFiUsage. GetUsage does not reset it, so it grows with each ProcessAppUsage call.
		 */
		private long mAppWifiRunning = 0;
		/**
		 * Collects app power for uids of 10000 and above (other than 1000), unknown record
		 * categories, and the misc components when a misc method runs. Reset by GetUsage.
		 */
		private double m_TotalPower = 0;
		/**
		 * These buckets are filled by uid in the app-processing methods. They are read back by
		 * GetWiFiUsage, GetBluetoothUsage and the two misc methods.
		 */
		private double mWifiPower = 0;
		private double mBluetoothPower = 0;
		private double mSystemPower = 0;
		private double mOSPower = 0;
		/**
		 * Holds the platform constant resolved by ChangeStatsType, not the 0 to 3 code passed in.
		 */
		private int mStatsType;
		BatteryStatsImpl mStats;
		
		/**
		 * ChangeStatsType runs before mStats is assigned, which works because it only reads
		 * BatteryStats constants.
		 */
		public BatteryUsage(int statsType)
		{
			this.ChangeStatsType(statsType);
			this.mStats = new BatteryStatsImpl();
		}
		
		public BatteryUsage(int statsType, BatteryStatsImpl stats)
		{
			this.ChangeStatsType(statsType);
			this.mStats = stats;
		}
		
		/**
		 * Sums "pwi" records by their category field (index 4), using the power in field 5. For
		 * example, two "scrn" records of 1.5 and 2.0 give screen 3.5. If any record throws (short
		 * array or unparsable number), the loop stops but the sums gathered so far are still
		 * returned.
		 */
		private JSONObject CalculateBatteryUsage(HashMap<String, Vector<String[]>> itemsByType)
		{
			JSONObject powerUsage = new JSONObject();
			
			// With no "pwi" key this is null, and the for loop throws a NullPointerException; the
			// catch then leaves every sum at 0.
			Vector<String[]> powerItems = itemsByType.get("pwi");

			double scrn = 0;
			double idle = 0;
			double system = 0;
			double wifi = 0;
			double radio = 0;
			double bluetooth = 0;
			double other = 0;
			
			try
			{
				for (String[] itemDetails : powerItems)
				{
					// -1 marks a category not listed below, which sends the record to the default
					// branch and so into m_TotalPower.
					int powerMode = -1;
					
					String mode = itemDetails[4];
					double power = Double.parseDouble(itemDetails[5]);
					
					switch (mode)
					{
					case "scrn": powerMode = 0; break;
					case "idle": powerMode = 1; break;
					case "wifi": powerMode = 2; break;
					case "cell": powerMode = 3; break;
					case "blue": powerMode = 4; break;
					case "over": powerMode = 5; break;
					case "unacc": powerMode = 6; break;
					case "uid": powerMode = 7; break;
					default: break;
						
					}
					
					switch(powerMode)
					{
					case 0: scrn += power; break;
					case 1: idle += power; break;
					case 2: wifi += power; break;
					case 3: radio += power; break;
					case 4: bluetooth += power; break;
					// Records of category over, unacc or uid add to no sum here.
					case 5: ; break;
					case 6: ; break;
					case 7: ; break;
					default: m_TotalPower +=  power; 
					}
				}
			}
			catch (Exception exc)
			{
				Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryInfo] Exception (CalculateBatteryUsage): ", exc)));
			}
			
			// system and other are never added to in the loop, so they are always written as 0.
			try
			{
				powerUsage.put("screen", scrn);
				powerUsage.put("idle", idle);
				powerUsage.put("system", system);
				powerUsage.put("wifi", wifi);
				powerUsage.put("radio", radio);
				powerUsage.put("bluetooth", bluetooth);
				powerUsage.put("other", other);
			}
			catch (Exception exc)
			{
				Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryInfo] Exception (CalculateBatteryUsage): ", exc)));
			}
				
			return powerUsage;
		}
		
		/**
		 * Bluetooth-on time divided by 1000, times POWER_BLUETOOTH_ON, divided by 1000. Added to
		 * this are the ping count times POWER_BLUETOOTH_AT_CMD divided by 1000, and the Bluetooth
		 * bucket from app processing. For example, an on-time value of 3,000,000 at power 2 gives
		 * 3,000 × 2 / 1000 = 6.
		 */
		private double GetBluetoothUsage(long rawRealtime)
		{
			double bluetoothPower = 0;
			
			final long btOnTimeMs = mStats.getBluetoothOnTime(rawRealtime, mStatsType) / (1000);

			if (btOnTimeMs > 0)
			{
				double btPowerOn = mPowerProfile.getAveragePower
						(PowerProfile.GetStaticString("POWER_BLUETOOTH_ON")) * btOnTimeMs;

				bluetoothPower += btPowerOn / (1000);
			}
			
			double btPingPower = 0;

			final int btPingCount = mStats.getBluetoothPingCount();

			if (btPingCount > 0)
			{
				btPingPower = mPowerProfile.getAveragePower(PowerProfile.GetStaticString("POWER_BLUETOOTH_AT_CMD")) * btPingCount;
			}

			// With a ping count of 0, btPingPower stays 0 and this adds nothing.
			bluetoothPower += btPingPower / (1000);
			
			// Only a positive bucket is added, so the Bluetooth total depends on whether app
			// processing ran first.
			if (mBluetoothPower > 0)
			bluetoothPower += mBluetoothPower;
			
			return bluetoothPower;
		}
		
		/**
		 * Idle time is the given realtime minus the screen-on time, divided by 1000, times
		 * POWER_CPU_IDLE, divided by 1000. For example, 10,000,000 minus 4,000,000 gives 6,000,
		 * which at power 5 yields 30.
		 */
		private double GetIdleUsage(long rawRealtime)
		{
			double idlePower = 0;

			long idleTimeMs = (rawRealtime - mStats.getScreenOnTime(rawRealtime, mStatsType)) / 1000;

			double idlePowerMaH = ((double) idleTimeMs * mPowerProfile.getAveragePower
					(PowerProfile.GetStaticString("POWER_CPU_IDLE"))) / 1000;

			idlePower = idlePowerMaH;
		
			return idlePower;
		}
		
		/**
		 * Phone-on time divided by 1000, times POWER_RADIO_ACTIVE, divided by 1000.
		 * ProcessMiscUsage adds this only to the total, never to its own JSON key.
		 */
		private double GetPhoneUsage(long rawRealtime)
		{
			double phonePower = 0;

			final long phoneOnTimeMs = mStats.getPhoneOnTime(rawRealtime, mStatsType) / 1000;

			double phoneOnPower = mPowerProfile.getAveragePower
					(PowerProfile.GetStaticString("POWER_RADIO_ACTIVE")) * phoneOnTimeMs;

			phonePower += phoneOnPower / (1000);
			
			return phonePower;
		}
		
		/**
		 * The bin count comes from the public static field on SignalStrength via reflection,
		 * falling back to the BatteryStats constant. Each bin's time is weighted by that bin's
		 * POWER_RADIO_ON level. Scanning time is added at POWER_RADIO_SCANNING, with no final
		 * division by 1000.
		 */
		private double GetRadioUsage(long rawRealtime)
		{
			double radioPower = 0;
			
			int NUM_SIGNAL_STRENGTH_BINS;
			
			try
			{
				@SuppressWarnings("unchecked")
				final Class<SignalStrength> signalStrengthClass = (Class<SignalStrength>) Class.forName("android.telephony.SignalStrength");


				Field numSignalStrengthBins = signalStrengthClass.getField("NUM_SIGNAL_STRENGTH_BINS");

			
				// The static field is read with a null instance and unboxed to int.
				NUM_SIGNAL_STRENGTH_BINS = (Integer) numSignalStrengthBins.get(null); 
			}
			catch (Exception e)
			{
				// Any reflection failure, such as a missing class or field or no access, lands
				// here.
				NUM_SIGNAL_STRENGTH_BINS = BatteryStats.GetStaticInt("NUM_SIGNAL_STRENGTH_BINS");
			}

			double radioPowerMaH = 0;
			
			for (int i = 0; i < NUM_SIGNAL_STRENGTH_BINS; i++)
			{
				// Two integer divisions truncate: 2,500,000 becomes 2, and anything below
				// 1,000,000 contributes 0.
				final long strengthTimeMs = mStats.getPhoneSignalStrengthTime(i,rawRealtime,mStatsType) / 1000 / 1000;
				
				// The index overload of getAveragePower picks the value for bin i.
				radioPowerMaH += strengthTimeMs * mPowerProfile.getAveragePower(PowerProfile.GetStaticString("POWER_RADIO_ON"), i);
			}

			final long scanningTimeMs = mStats.getPhoneSignalScanningTime(rawRealtime, mStatsType) / 1000 / 1000;
				
			radioPowerMaH += scanningTimeMs * mPowerProfile.getAveragePower(PowerProfile.GetStaticString("POWER_RADIO_SCANNING"));

			radioPower += radioPowerMaH;
			return radioPower;
		}

		/**
		 * Screen-on time times POWER_SCREEN_ON gives the base. Each brightness bin i adds
		 * POWER_SCREEN_FULL × (i + 0.5) / bins × the time spent in that bin. With 5 bins and a
		 * full power of 300, bin 0 costs 30 per time unit and bin 4 costs 270. The sum is divided
		 * by 1000.
		 */
		private double GetScreenUsage(long rawRealtime)
		{
			double screenPower = 0;
			
			long screenOnTime = mStats.getScreenOnTime(rawRealtime, mStatsType) / 1000;
			
			double screenFullPower = mPowerProfile.getAveragePower(PowerProfile.GetStaticString("POWER_SCREEN_ON")) * screenOnTime;

			double screenFullAveragePower = mPowerProfile.getAveragePower(PowerProfile.GetStaticString("POWER_SCREEN_FULL"));

			// The bin count is looked up on every iteration and again inside the division.
			for (int i = 0; i < BatteryStats.GetStaticInt("NUM_SCREEN_BRIGHTNESS_BINS"); i++)
			{
				double screenBinPower = screenFullAveragePower * (i + 0.5f);
				long brightnessTime = mStats.getScreenBrightnessTime(i,rawRealtime,mStatsType) / 1000;
				double binnedPower = screenBinPower / BatteryStats.GetStaticInt("NUM_SCREEN_BRIGHTNESS_BINS") * brightnessTime;

				screenFullPower += binnedPower;
			}

			screenPower += screenFullPower / (1000);
			
			return screenPower;
		}
		
		/**
		 * Global Wi-Fi running time divided by 1000, minus the per-app time already charged to
		 * apps, times POWER_WIFI_ON, divided by 1000. The Wi-Fi bucket from app processing is then
		 * added. For example, 5,000 global minus 3,000 for apps leaves 2,000 to charge here.
		 */
		private double GetWiFiUsage(long rawRealtime)
		{
			double wifiPower = 0;
			
			mStats.getWifiOnTime(rawRealtime, mStatsType);
			final long globalTime = mStats.getGlobalWifiRunningTime(rawRealtime, mStatsType) / 1000;
			long wifiRuntimeMs = globalTime - mAppWifiRunning;
			
			// When the apps' time exceeds the global time (for example 1,000 against 1,500), the
			// difference is clamped to 0 rather than going negative.
			if (wifiRuntimeMs < 0)
				wifiRuntimeMs = 0;

			// Wi-Fi on time is not counted
			double wifiOnPower = mPowerProfile.getAveragePower(PowerProfile.GetStaticString("POWER_WIFI_ON")) * 0;
			double wifiOnPowerMaH = wifiOnPower + (wifiRuntimeMs * mPowerProfile.getAveragePower(PowerProfile.GetStaticString("POWER_WIFI_ON")));
			double wifiRuntimePower = wifiOnPowerMaH / 1000;
			
			wifiPower += wifiRuntimePower;
			
			wifiPower += mWifiPower;
			
			return wifiPower;
		}
		
		/**
		 * True only when the category field at index 4 equals "uid", the same field
		 * CalculateBatteryUsage switches on.
		 */
		private boolean IsPowerItemAnApp(String[] powerItem)
		{
			if (powerItem.length > 3 && powerItem[4].equals("uid"))
			{
				return true;
			}
			
			return false;
		}
		
		/**
		 * Converts the current elapsed realtime to microseconds and asks the stats for battery
		 * realtime under the current stats type. Each component is computed from that one value.
		 * All of them, plus the system and OS buckets, are added to m_TotalPower, so calling this
		 * twice without GetUsage counts them twice.
		 */
		private JSONObject ProcessMiscUsage()
		{
			JSONObject powerUsage = null;
			
			int statsType = mStatsType;
			// elapsedRealtime is in milliseconds; multiplying by 1000 gives microseconds.
			final long rawRealtime = SystemClock.elapsedRealtime() * 1000;

			final long batteryUptime = mStats.computeBatteryRealtime(rawRealtime, statsType);

			Log.e("mce", MessageFormatter.format("Uptime since last unplugged = " + (batteryUptime / 1000)));

			final double phonePower = this.GetPhoneUsage(batteryUptime);
			
			final double screenPower = this.GetScreenUsage(batteryUptime);

			final double wifiPower = this.GetWiFiUsage(batteryUptime);
			
			final double bluetoothPower = this.GetBluetoothUsage(batteryUptime);
					
			final double idlePower = this.GetIdleUsage(batteryUptime);

			final double radioPower = this.GetRadioUsage(batteryUptime);
			
			m_TotalPower = m_TotalPower + phonePower + screenPower + wifiPower + bluetoothPower + idlePower + radioPower + mSystemPower + mOSPower;
			
			powerUsage = new JSONObject();
			
			// A failing put leaves the object partly filled, and the empty catch returns it as is.
			try
			{
				// The "PhonePower" key carries the system plus OS buckets, not phonePower.
				powerUsage.put("PhonePower", mSystemPower + mOSPower);
				powerUsage.put("ScreenPower", screenPower);
				powerUsage.put("WifiPower", wifiPower);
				powerUsage.put("BluetoothPower", bluetoothPower);
				powerUsage.put("IdlePower", idlePower);
				powerUsage.put("RadioPower", radioPower);
			}
			catch(Exception exc)
			{}
			
			return powerUsage;
		}
		
		/**
		 * Same output shape as ProcessMiscUsage, but built from parsed records.
		 * CalculateBatteryUsage may already have added unknown-category power to m_TotalPower
		 * before the sums here are added.
		 */
		private JSONObject ProcessMiscUsageAboveLollipop(HashMap<String, Vector<String[]>> itemsByType)
		{
			JSONObject currentPower = CalculateBatteryUsage(itemsByType);
			
			JSONObject powerUsage = null;
			
			double scrn = 0;
			double idle = 0;
			double wifi = 0;
			double radio = 0;
			double bluetooth = 0;
			
			// Values are read in order; the first missing one stops the reading and the total is left unchanged
			try
			{
				scrn = currentPower.getDouble("screen");
				wifi = currentPower.getDouble("wifi");
				bluetooth = currentPower.getDouble("bluetooth");
				idle = currentPower.getDouble("idle");
				radio = currentPower.getDouble("radio");

				m_TotalPower = m_TotalPower + scrn + wifi + bluetooth + idle + radio + mSystemPower + mOSPower;
			}
			catch(Exception exc) { }
			
			powerUsage = new JSONObject();
			
			try
			{
				powerUsage.put("PhonePower", mSystemPower + mOSPower);
				powerUsage.put("ScreenPower", scrn);
				powerUsage.put("WifiPower", wifi);
				powerUsage.put("BluetoothPower", bluetooth);
				powerUsage.put("IdlePower", idle);
				powerUsage.put("RadioPower", radio);
				// This total also includes any app power added earlier by the app-processing
				// methods.
				powerUsage.put("TotalPower", m_TotalPower);
			}
			catch(Exception exc)
			{
				Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryInfo] Exception (ProcessMiscUsageAboveLollipop): ", exc)));
			}
			
			return powerUsage;
		}
		
		/**
		 * Returns a byte-weighted average of the per-byte cost for Wi-Fi and mobile traffic, each
		 * cost being a power divided by 3600 over bytes per unit. Wi-Fi bytes are total TCP bytes
		 * minus mobile bytes. For example, at 1,000,000 bps Wi-Fi moves 125,000 bytes per unit, so
		 * a power of 360 gives 0.1 / 125,000 per byte. Returns 0 when there are no bytes.
		 */
		private double getAverageDataCost() 
		{
			final long MOBILE_BPS = 200000;
			final double WIFI_BPS = 1000000;

			final double WIFI_POWER = mPowerProfile.getAveragePower
					(PowerProfile.GetStaticString("POWER_WIFI_ACTIVE")) / 3600;

			final double MODEM_POWER = mPowerProfile.getAveragePower
					(PowerProfile.GetStaticString("POWER_RADIO_ACTIVE")) / 3600;

			final long mobileData = mStats.getMobileTcpBytesReceived(mStatsType) +
					mStats.getMobileTcpBytesSent(mStatsType);

			final long wifiData = mStats.getTotalTcpBytesReceived(mStatsType)
					+ mStats.getTotalTcpBytesSent(mStatsType) - mobileData;

			final long radioDataUptimeMs = mStats.getRadioDataUptime() / 1000;

			// With no radio uptime the fixed 200,000 is used. Otherwise, 1,000,000 bytes over
			// 10,000 gives 1,000,000 × 8 × 1000 / 10,000 = 800,000.
			final double mobileBps = radioDataUptimeMs != 0
					? mobileData * 8.0 * 1000 / radioDataUptimeMs
					: MOBILE_BPS;

			// When mobileBps is 0 (no mobile bytes but nonzero uptime), the cost is set to 0
			// instead of dividing by zero.
			double mobileCostPerByte = mobileBps > 0 ? MODEM_POWER / (mobileBps / 8) : 0;
			double wifiCostPerByte = WIFI_POWER / (WIFI_BPS / 8);


			long totalBytes = wifiData + mobileData;

			return totalBytes != 0
					? (wifiCostPerByte * wifiData + mobileCostPerByte * mobileData)
					/ totalBytes
					: 0;
		}
		
		/**
		 * Maps the 0 to 3 codes to platform constants by name. A -1 result triggers a retry with
		 * the alternative name for codes 3 and 0, while codes 1 and 2 have no retry. Any other
		 * value, such as 7, is treated like 0.
		 */
		public void ChangeStatsType(int statsType)
		{
			switch(statsType)
			{
			case 1:
				this.mStatsType = BatteryStats.GetStaticInt("STATS_LAST");
				break;
				
			case 2:
				this.mStatsType = BatteryStats.GetStaticInt("STATS_CURRENT");
				break;
				
			case 3:
				mStatsType = BatteryStats.GetStaticInt("STATS_SINCE_UNPLUGGED");
				
				if (mStatsType == -1)
				mStatsType = BatteryStats.GetStaticInt("STATS_UNPLUGGED");
								
				break;
				
			// default falls through into case 0.
			default:
			case 0:
				this.mStatsType = BatteryStats.GetStaticInt("STATS_SINCE_CHARGED");
				
				if (this.mStatsType == -1)
				this.mStatsType = BatteryStats.GetStaticInt("STATS_TOTAL");
				
				break;
			}
		}
		
		/**
		 * For each uid in the stats, this gathers label, package, third-party flag and running
		 * state, then sums process CPU, partial wakelocks, data traffic, Wi-Fi time and sensor
		 * power. Each uid's power is routed into a bucket. An exception stops the loop, and the
		 * entries built so far are still sorted and returned; if the failure comes before the
		 * array exists, SortByPowerUsage returns an empty array.
		 */
		private JSONArray ProcessAppUsage(HashMap<String, Boolean> m_sAppPackageNames)
		{
			JSONArray appPowerList = null;
			
			try
			{
				PackageManager pm = m_ctxContext.getPackageManager();

				appPowerList = new JSONArray();

				@SuppressWarnings("deprecation")
				SensorManager sensorManager = (SensorManager) m_ctxContext.getSystemService(Context.SENSOR_SERVICE);

				int statsType = this.mStatsType;

				// The step arrays are sized once and reused: cpuSpeedStepTimes is overwritten for
				// each process.
				final int speedSteps = mPowerProfile.getNumSpeedSteps();
				final double[] powerCpuNormal = new double[speedSteps];
				final long[] cpuSpeedStepTimes = new long[speedSteps];

				for (int p = 0; p < speedSteps; p++)
					powerCpuNormal[p] = mPowerProfile.getAveragePower(PowerProfile.GetStaticString("POWER_CPU_ACTIVE"), p);

				// Computed once and applied to every uid's byte count.
				final double AVERAGE_DATA_COST = getAverageDataCost();

				// Battery realtime for the stats type, also passed to every timer below.
				final long rawRealtime = mStats.computeBatteryRealtime(SystemClock.elapsedRealtime() * 1000, statsType);
				mStatsPeriod = rawRealtime;

				SparseArray uidStats = mStats.getUidStats();
				final int NU = uidStats.size();

				for (int iu = 0; iu < NU; iu++)
				{
					JSONObject appInfo = new JSONObject();;
					
					// Each raw value is wrapped in an inner instance bound to mStats.
					BatteryStatsImpl.Uid uid = mStats.new Uid(uidStats.valueAt(iu));
					
					appInfo.put("UID", uid.getUid());

					String label = null;
					
					// UID 0 is the kernel
					if (uid.getUid() == 0)
					{
						label = "Android Kernel";
					}

					JSONArray processesInfo = new JSONArray();
					
					Map<?, ?> processStats = uid.getProcessStats();
					
					String packageName = null;
					boolean running = false;
					// This is an initial guess from the uid alone. A resolved package carrying the
					// system or updated-system flag clears it.
					boolean isThirdParty = uid.getUid() > 10000;

					double appCpuPower = 0;

					if (processStats.size() > 0)
					{
						for (Map.Entry<?, ?> ent : processStats.entrySet())
						{
							JSONObject processInfo = new JSONObject();
							
							processInfo.put("Name", ent.getKey());
							
							// Only the first process name that resolves to an application sets
							// packageName. A lookup that throws is ignored, and the next process
							// is tried.
							if (packageName == null)
							{
								try
								{	
									final ApplicationInfo appInfoTemp = pm.getApplicationInfo((String) ent.getKey(), PackageManager.GET_DISABLED_COMPONENTS);
		
									if (appInfoTemp != null)
									{
										packageName = appInfoTemp.packageName;
										
										if ((appInfoTemp.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
											isThirdParty = false;
										else if ((appInfoTemp.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
											isThirdParty = false;
		
										// Running depends only on the package being a key of the
										// map; the Boolean value is not checked.
										if (m_sAppPackageNames.containsKey(packageName))
											running = true;
									}
								}
								catch (Exception e) { }
							}
							
							// The app label is the first non-null process label, unless uid 0
							// already set the kernel label.
							String processName = ApplicationUtils.GetPackageLabel(m_ctxContext, (String) ent.getKey());
		
							if (processName != null)
							{
								processInfo.put("Label", processName);
								
								if (label == null)
									label = processName;
							}
							
							final BatteryStatsImpl.Uid.Proc ps = uid.new Proc(ent.getValue());
							final long userTime = ps.getUserTime(statsType);
							final long systemTime = ps.getSystemTime(statsType);
				
							ps.getForegroundTime(statsType);

							final long totalRunningTime = (userTime + systemTime) * 10;

							int totalTimeAtSpeeds = 0;

							// Get the total first
							for (int step = 0; step < speedSteps; step++)
							{
								cpuSpeedStepTimes[step] = ps.getTimeAtCpuSpeedStep(step, statsType);
								totalTimeAtSpeeds = (int) (totalTimeAtSpeeds + cpuSpeedStepTimes[step]);
							}

							// A zero total becomes 1 so the division below never divides by zero;
							// every ratio is then 0.
							if (totalTimeAtSpeeds == 0)
								totalTimeAtSpeeds = 1;

							double processCpuPower;

							// Then compute the ratio of time spent at each speed
							double processCpuUsagePower = 0;

							// Each step's share of the running time is weighted by that step's
							// power. For example, steps at 30 and 10 time units with running time
							// 400 and powers 100 and 200 give 300 × 100 + 100 × 200 = 50,000,
							// reported as Power 50.
							for (int step = 0; step < speedSteps; step++)
							{
								processCpuPower = (double) cpuSpeedStepTimes[step] / totalTimeAtSpeeds
									* totalRunningTime ;

								processCpuPower *= powerCpuNormal[step];

								processCpuUsagePower += processCpuPower;
							}

							processCpuPower = processCpuUsagePower;

							appCpuPower += processCpuPower;

							processInfo.put("Power", (processCpuPower / 1000));
							
							processesInfo.put(processInfo);
						}
					}
					
					appInfo.put("Processes", processesInfo);
					
					if (label != null)
					appInfo.put("Label", label);
					
					appInfo.put("PackageName", packageName);
					
					appInfo.put("IsThirdParty", isThirdParty);
					
					if (running)
					appInfo.put("Running", running);
					
					// Equals the sum of the process Power values written above.
					double powerMaH = appCpuPower / 1000;
					long cpuTime = 0;
					double awakeTimeSum = 0;

					// Only partial wake time is summed; the total is divided by 1000, multiplied
					// by POWER_CPU_AWAKE, and divided by 1000.
					Map<?, ?> wakelocks = uid.getWakelockStats();
					for (Map.Entry<?, ?> wakelockEntry : wakelocks.entrySet())
					{
						// Only partial wake locks are counted
						BatteryStatsImpl.Uid.Wakelock wakelock = uid.new Wakelock(wakelockEntry.getValue());

						Object timer = wakelock
								.getWakeTime(BatteryStats.GetStaticInt("WAKE_TYPE_PARTIAL"));

						// A wakelock with no partial timer adds nothing.
						if (timer != null)
							cpuTime += mStats.new Timer(timer)
							.getTotalTimeLocked(rawRealtime, statsType);
					}

					cpuTime = cpuTime / 1000;
					
					double cpuAwakePower = cpuTime * mPowerProfile.getAveragePower(PowerProfile.GetStaticString("POWER_CPU_AWAKE"));

					powerMaH += cpuAwakePower / 1000;

					// Add cost of data traffic
					final long tcpBytesReceived = uid.getTcpBytesReceived(mStatsType);
					final long tcpBytesSent = uid.getTcpBytesSent(mStatsType);
					
					// Negative counters are skipped entirely.
					if (tcpBytesReceived >= 0 && tcpBytesSent >= 0)
					{
						powerMaH += (tcpBytesReceived + tcpBytesSent) * AVERAGE_DATA_COST;
					}

					// Add cost of Wi-Fi running time
					final long wifiRunningTimeMs = uid.getWifiRunningTime(rawRealtime, statsType) / 1000;

					// Accumulated so that GetWiFiUsage can charge only the Wi-Fi time not already
					// charged to apps.
					mAppWifiRunning += wifiRunningTimeMs;

					powerMaH += wifiRunningTimeMs
							* mPowerProfile.getAveragePower(PowerProfile.GetStaticString("POWER_WIFI_ON")) / 1000;

					double sensorPower = 0;

					awakeTimeSum = 0;
					Map<?, ?> sensorStats = uid.getSensorStats();

					// Each sensor's time is divided by 1000 and multiplied by a power:
					// POWER_GPS_ON for the GPS handle, otherwise the SensorManager default
					// sensor's power (0 if there is none). The product is divided by 1000.
					for (Map.Entry<?, ?> sensorEntry : sensorStats.entrySet())
					{
						BatteryStatsImpl.Uid.Sensor sensor = uid.new Sensor(sensorEntry.getValue());
						final int sensorHandle = sensor.getHandle();
						BatteryStatsImpl.Timer timer = mStats.new Timer(sensor.getSensorTime());
						// awakeTimeSum holds only the current sensor's time, not a running sum.
						awakeTimeSum = timer.getTotalTimeLocked(rawRealtime, statsType) / 1000;

						if (sensorHandle == BatteryStatsImpl.Uid.Sensor.GPS)
							sensorPower = mPowerProfile.getAveragePower(PowerProfile.GetStaticString("POWER_GPS_ON"));
						else
						{
							final Sensor defaultSensor = sensorManager.getDefaultSensor(sensorHandle);

							if (defaultSensor != null)
								sensorPower = defaultSensor.getPower();
							else
								sensorPower = 0;
						}

						sensorPower = ((sensorPower * awakeTimeSum) / 1000);

						powerMaH += sensorPower;
					}
					
					appInfo.put("Power", powerMaH);
					
					// Routing by uid: 2000 or 1002 go to Bluetooth, 1010 to Wi-Fi, 0 to OS, 10000
					// and above (except 1000) to the total, and the rest to system. For example,
					// 1000 goes to system and 10050 to the total.
					if (uid.getUid() != 2000 && uid.getUid() != 1002)
					{
						if (uid.getUid() == 1010)
							mWifiPower += powerMaH;
						else
						{
							if (uid.getUid() == 0)
								mOSPower += powerMaH;
							else if (uid.getUid() != 1000 && uid.getUid() >= 10000)
								m_TotalPower += powerMaH;
							else
								mSystemPower += powerMaH;
						}
					}
					else
						mBluetoothPower += powerMaH;

					appPowerList.put(appInfo);
				}
			}
			catch (Exception e)
			{
				// Do Nothing
			}

			// Apps are returned with the highest Power first.
			return SortByPowerUsage(appPowerList);
		}
		
		/**
		 * Starts from the installed-apps list, setting Power to 0 and copying Name into
		 * PackageName. For each "uid" power record, the first app whose "uid" equals field 1 gets
		 * that power, routed into buckets as in ProcessAppUsage. Its process labels come from
		 * field 5 of the "uid" records whose field 4 matches. An exception, such as a missing map
		 * key or an app without "uid", stops processing; apps finished so far keep their values.
		 */
		private JSONArray ProcessAppUsageAboveLollipop(HashMap<String, Boolean> packageNames, HashMap<String, Vector<String[]>> itemsByType)
		{
			JSONArray apps = null;

			try
			{
				apps = new JSONArray();

				Vector<String[]> uids = itemsByType.get("uid");
				Vector<String[]> pwiResults = itemsByType.get("pwi");

				// This replaces the empty array created just above.
				apps = ApplicationUtils.GetInstalledAppsInformation(m_ctxContext);

				for (int i = 0; i < apps.length(); i++)
				{
					JSONObject app = apps.getJSONObject(i);
					app.put("Power", 0.0);

					if (app.has("Name"))
						app.put("PackageName", app.get("Name"));

					apps.put(i,app);
				}

				for (int i = 0, numberItems = pwiResults.size(); i < numberItems; i++)
				{
					String[] pwiDetails = pwiResults.get(i);

					if (IsPowerItemAnApp(pwiDetails))
					{
						double power = Double.parseDouble(pwiDetails[5]);
						int uid = Integer.parseInt(pwiDetails[1]);

						// This is a linear search that breaks on the first match, so with
						// duplicate uids only the first app gets the power.
						for (int j = 0; j < apps.length(); j++)
						{
							JSONObject app = apps.getJSONObject(j);

							if (app.getInt("uid") == uid)
							{
								// A second record for the same uid overwrites Power here, but its
								// power is still added to the buckets.
								app.put("Power", power);

								if (uid == 2000 || uid == 1002)
									mBluetoothPower += power;
								else
								{
									if (uid == 1010)
										mWifiPower += power;
									else
									{
										if (uid == 0)
											mOSPower += power;
										else if (uid != 1000 && uid >= 10000)
											m_TotalPower += power;
										else
											mSystemPower += power;
									}
								}
								
								JSONArray processes = new JSONArray();
								
								for (String[] uidDetails : uids)
								{
									// At least six fields are needed to read the uid and the
									// label.
									if (uidDetails.length > 5)
									{
										if (Integer.parseInt(uidDetails[4]) == uid)
										{
											JSONObject process = new JSONObject();
											
											process.put("Label", uidDetails[5]);
											
											processes.put(process);
										}
									}
								}
								
								app.put("Processes", processes);

								apps.put(j, app);

								break;
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryInfo] Exception (ProcessAppUsageAboveLollipop): ", e)));
			}

			return SortByPowerUsage(apps);
		}
		
		/**
		 * Copies the objects into a list and sorts them descending by "Power"; for example, 5.0
		 * comes before 2.0. The comparator returns 0 when either object lacks Power, and
		 * Collections.sort is stable, so such items keep their relative order. If a non-object
		 * element stops the copy, the objects copied so far are returned unsorted. A null input
		 * yields an empty array.
		 */
		public JSONArray SortByPowerUsage(JSONArray jsonArray)
		{
			JSONArray sortedJsonArray = new JSONArray();

			List<JSONObject> jsonValues = new ArrayList<JSONObject>();

			try
			{
				for (int i = 0; i < jsonArray.length(); i++)
				{
					jsonValues.add(jsonArray.getJSONObject(i));
				}

				Collections.sort(jsonValues, 
						new Comparator<JSONObject>()
				{
					@Override
					public int compare(JSONObject lhs, JSONObject rhs)
					{
						try
						{
							double lid = lhs.getDouble("Power");
							double rid = rhs.getDouble("Power");

							if (lid > rid)
							{
								return -1;
							}
							else if (lid < rid)
							{
								return 1;
							}
						}
						catch (Exception exc) { }

						return 0;
					}
				});
			}
			catch (Exception exc) { }

			for (JSONObject object : jsonValues)
			{
				sortedJsonArray.put(object);
			}

			return sortedJsonArray;
		}

		/**
		 * Clears the five power accumulators and returns an empty object. mAppWifiRunning and
		 * mStatsPeriod are left unchanged.
		 */
		public JSONObject GetUsage()
		{
			JSONObject batteryUsage = new JSONObject();
			
			m_TotalPower = 0;
			mWifiPower = 0;
			mSystemPower = 0;
			mBluetoothPower = 0;
			mOSPower = 0;
			
			return batteryUsage;
		}
		
		public long GetAwakeTimePlugged()
		{
			return (mStats.getAwakeTimePlugged() / 1000);
		}
		
		public long GetAwakeTimeOnBattery()
		{
			return (mStats.getAwakeTimeBattery() / 1000);
		}
		
		public int GetDischargeStartLevel()
		{
			return mStats.getDischargeStartLevel();
		}
		
		/**
		 * Switches temporarily to the since-charged type, computes the battery realtime, then
		 * restores the previous resolved value directly. The result is that realtime divided by
		 * 1000.
		 */
		public long GetBatteryTimeSinceLastCharge()
		{
			long batteryUptime;

			final long rawRealtime = SystemClock.elapsedRealtime() * 1000;
			
			int oldStatsType = this.mStatsType;
			this.ChangeStatsType(STATS_SINCE_CHARGED);

			batteryUptime = mStats.computeBatteryRealtime(rawRealtime, mStatsType);
			
			this.mStatsType = oldStatsType;

			return (batteryUptime / 1000);
		}
	}
	
	private double GetBatteryCapacity()
	{
		return mPowerProfile.getBatteryCapacity();
	}
	
	/**
	 * Maps the sticky "health" extra to a name. Any other value, or no intent, yields an empty
	 * string.
	 */
	private String GetBatteryHealth()
	{
		String batteryHealth = "";
		
		Intent batteryIntent = this.getBatteryChangedIntent(m_ctxContext);
		
		if (batteryIntent != null)
		{
			// Get battery health information	
			int healthInt = batteryIntent.getIntExtra("health", -1);
			
			if (healthInt == BatteryManager.BATTERY_HEALTH_UNKNOWN)
				batteryHealth = "unknown";
			else if (healthInt == BatteryManager.BATTERY_HEALTH_GOOD)
				batteryHealth = "good";
			else if (healthInt == BatteryManager.BATTERY_HEALTH_OVERHEAT)
				batteryHealth = "overheat";
			else if (healthInt == BatteryManager.BATTERY_HEALTH_DEAD)
				batteryHealth = "dead";
			else if (healthInt == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE)
				batteryHealth = "over_voltage";
			else if (healthInt == BatteryManager.BATTERY_HEALTH_COLD)
				batteryHealth = "cold";
		}

		return batteryHealth;
	}
	
	/**
	 * The uncharged mAh divided by 500 gives hours, and multiplying by 3600 gives seconds. For
	 * example, 3000 mAh at 40% leaves 1800, so 1800 / 500 = 3.6 h, or 12,960 s. With an unknown
	 * level of -1, the charged amount is -30 and the result is 21,816 s.
	 */
	private double GetTimeToFullCharge()
	{
		double timeToFullCharge = 0;

		// Total seconds in an hour: 3600
		// Assumed average charge current: 500 mA
		
		double batteryCapacity = GetBatteryCapacity();//in mAh
		double batteryLevel = (double) GetBatteryLevel();// in %
		
		double chargedCapacity = batteryCapacity * batteryLevel / 100;
		
		timeToFullCharge = (batteryCapacity - chargedCapacity) / 500;
		timeToFullCharge = timeToFullCharge * 3600;
		
		return timeToFullCharge;
	}

	/**
	 * The level is level / scale × 100; for example, 180 of 200 gives 90. It returns -1 when there
	 * is no intent or either extra is missing.
	 */
	private float GetBatteryLevel()
	{
		Intent batteryIntent = this.getBatteryChangedIntent(m_ctxContext);

		float batteryLevel = -1;
		
		if (batteryIntent != null)
		{
			// Get battery capacity information	
			int batteryLevelInt = batteryIntent.getIntExtra("level", -1);
			int batteryScale = batteryIntent.getIntExtra("scale", -1);
			
			if (batteryLevelInt != -1 && batteryScale != -1)
				batteryLevel = (((float)batteryLevelInt) / ((float)batteryScale)) * 100.0f;
		}
		
		return batteryLevel;
	}

	/**
	 * Maps the sticky "status" extra to a name, defaulting to "unknown".
	 */
	private String GetBatteryStatus()
	{
		Intent batteryIntent = this.getBatteryChangedIntent(m_ctxContext);
		
		String batteryStatus = "unknown";
		
		if (batteryIntent != null)
		{
			// Get battery status information	
			int statusInt = batteryIntent.getIntExtra("status", -1);
			
			if (statusInt == BatteryManager.BATTERY_STATUS_UNKNOWN)
				batteryStatus = "unknown";
			else if (statusInt == BatteryManager.BATTERY_STATUS_CHARGING)
				batteryStatus = "charging";
			else if (statusInt == BatteryManager.BATTERY_STATUS_DISCHARGING)
				batteryStatus = "discharging";
			else if (statusInt == BatteryManager.BATTERY_STATUS_NOT_CHARGING)
				batteryStatus = "not_charging";
			else if (statusInt == BatteryManager.BATTERY_STATUS_FULL)
				batteryStatus = "full";
		}

		return batteryStatus;
	}
	
	/**
	 * Returns "unknown" only when there is no intent; a missing extra makes getStringExtra return
	 * null.
	 */
	private String GetBatteryTechnology()
	{
		Intent batteryIntent = this.getBatteryChangedIntent(m_ctxContext);
		
		String batteryTechnology = "unknown";
		
		if (batteryIntent != null)
		{
			// Get battery technology information
			batteryTechnology = batteryIntent.getStringExtra("technology");
		}
		
		return batteryTechnology;
	}
	
	/**
	 * The raw value is divided by 10, so 315 gives 31.5. A missing extra gives -0.1, while no
	 * intent gives -1.
	 */
	private float GetBatteryTemperature()
	{
		Intent batteryIntent = this.getBatteryChangedIntent(m_ctxContext);
		
		float temperature = -1;
		
		if (batteryIntent != null)
		{
			// Get battery temperature information	
			int temperatureInt = batteryIntent.getIntExtra("temperature", -1);
			
			temperature = (float) temperatureInt / 10;
		}

		return temperature;
	}
	
	/**
	 * Normalises the raw value into one range: 4 becomes 4000, 4200 stays 4200, and 4,200,000
	 * becomes 4200. A missing extra (-1) becomes -1000.
	 */
	private int GetBatteryVoltage()
	{
		Intent batteryIntent = this.getBatteryChangedIntent(m_ctxContext);
		
		int voltageInt = -1;
		
		if (batteryIntent != null)
		{
			// Get battery voltage information	
			voltageInt = batteryIntent.getIntExtra("voltage", -1);
			
			if (voltageInt < 1000)
				voltageInt = voltageInt * 1000;
			else if (voltageInt > 100000)
				voltageInt /= 1000;
		}

		return voltageInt;
	}
	
	/**
	 * 0 maps to "battery", and the AC and USB flags to "ac" and "usb". Any other value, or no
	 * intent, yields an empty string.
	 */
	private String GetPowerSource()
	{
		Intent batteryIntent = this.getBatteryChangedIntent(m_ctxContext);
		
		String powerSource = "";
		
		if (batteryIntent != null)
		{
			// Get battery power source information	
			int powerInt = batteryIntent.getIntExtra("plugged", -1);
			
			// 0 means not plugged in
			if (powerInt == 0)
				powerSource = "battery";
			else if (powerInt == BatteryManager.BATTERY_PLUGGED_AC)
				powerSource = "ac";
			else if (powerInt == BatteryManager.BATTERY_PLUGGED_USB)
				powerSource = "usb";
		}
		
		return powerSource;
	}
	
	/**
	 * Takes EXTRA_PRESENT first. When that is false, a computed level above 0 still counts as
	 * present.
	 */
	private boolean IsBatteryPresent()
	{
		Intent batteryIntent = this.getBatteryChangedIntent(m_ctxContext);
		
		boolean isBatteryPresent = false;
		
		if (batteryIntent != null)
		{
			// Get battery present information	
			isBatteryPresent = batteryIntent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
			
			if (isBatteryPresent == false)
			{
				float batteryLevel = 0.0f;
				
				// Get battery capacity information	
				int batteryLevelInt = batteryIntent.getIntExtra("level", -1);
				int batteryScale = batteryIntent.getIntExtra("scale", -1);
				
				if (batteryLevelInt != -1 && batteryScale != -1)
					batteryLevel = (((float)batteryLevelInt) / ((float)batteryScale)) * 100.0f;

				if (batteryLevel > 0.0f)
					isBatteryPresent = true;
			}
		}
		
		return isBatteryPresent;
	}
	
	private boolean IsOnBattery()
	{
		return GetPowerSource() == "battery";
	}
	
	/**
	 * Returns null unless m_BattStats is set; otherwise the new instance shares that stats object.
	 */
	public BatteryUsage InstantiateBatteryUsage(int statsType)
	{
		BatteryUsage batteryUsage = null;
		
		if (m_BattStats != null)
			batteryUsage = new BatteryUsage(statsType, m_BattStats);
		
		return batteryUsage;
	}
	
	/**
	 * Each key calls its getter in order. A throw from any getter or put leaves the later keys
	 * missing, and the partial object is returned.
	 */
	public JSONObject GetBatteryInfo()
	{
		JSONObject battInfo = new JSONObject();
		
		try
		{
			// The level is rounded with Locale.US so Float.valueOf always sees a "." separator;
			// 45.6 becomes 46.0.
			battInfo.put("Level", java.lang.Float.valueOf(String.format(Locale.US, "%.0f", GetBatteryLevel())));
			battInfo.put("Capacity", GetBatteryCapacity());
			battInfo.put("Voltage", GetBatteryVoltage());
			battInfo.put("Health", GetBatteryHealth());
			battInfo.put("Status", GetBatteryStatus());
			battInfo.put("Technology", GetBatteryTechnology());
			battInfo.put("PowerSource", GetPowerSource());
			battInfo.put("BatteryPresent", IsBatteryPresent());
			battInfo.put("Temperature", GetBatteryTemperature());
			battInfo.put("UsbState", isUsbConnected(m_ctxContext));
		}
		catch (Exception e)
		{
			Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryInfo] (GetBatteryInfo) Exception: ", e)));
		}
		
		return battInfo;
	}
	
	/**
	 * registerReceiver with a null receiver returns the current sticky intent without registering
	 * anything, or null when there is none.
	 */
	public Intent getBatteryChangedIntent(Context context)
	{
		if (context != null)
		{
			IntentFilter battFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			return context.registerReceiver(null, battFilter);
		}
		
		return null;
	}
	
	/**
	 * Reads the "connected" flag from the sticky USB-state broadcast. Returns false when there is
	 * no intent or extras, when the key is absent (Bundle.getBoolean defaults to false), or on any
	 * exception.
	 */
	public boolean isUsbConnected(Context context)
	{
		try
		{
	        IntentFilter filter = new IntentFilter("android.hardware.usb.action.USB_STATE");
	        Intent intent = context.registerReceiver(null, filter);

	        if(intent != null)
	        {
		        Bundle extras = intent.getExtras();
	        	
	        	if (extras != null)
	            {
	                return extras.getBoolean("connected");
	            }
	        }

	        return false;
	    }
	    catch (Exception exc)
	    {
	    	Log.d("mce", MessageFormatter.format(StringJoins.join("[DeviceUtilites] (isUsbConnected) Failed to get usb connected: ", exc)));
	    }
		
		return false;
	}
	
	/**
	 * Keeps a history item's time and level only when its level differs from the last kept level.
	 * For example, levels 80, 80, 79, 79, 78 reduce to 80, 79, 78. Times and levels are added in
	 * pairs, so both vectors stay the same length even if an item throws.
	 */
	private Vector<Vector<Double>> InitHistoryItems()
	{
		// Starting at -1 makes the first item always kept, unless its level is -1.
		Double previousLevel = -1.0;
		Double currentLevel;
		Vector<Double> usageTime = new Vector<Double>();
		Vector<Double> usageLevel = new Vector<Double>();
		
		JSONArray batteryHistory = BatteryHistoryTest.GetHistoryAboveLollipop();

		try
		{
			for (int i = 0; i < batteryHistory.length(); i++)
			{
				JSONObject historyItem = batteryHistory.getJSONObject(i);

				currentLevel = historyItem.getJSONObject("HistoryItem").getDouble("Level");

				if (Double.compare(currentLevel, previousLevel) != 0)
				{
					usageTime.add(historyItem.getJSONObject("HistoryItem").getDouble("Time"));
					usageLevel.add(currentLevel);
					previousLevel = currentLevel;
				}
			}
		}
		catch (Exception ex) { Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryInfo] (InitHistoryItems) Exception ", ex))); }

		Vector<Vector<Double>> vectors = new Vector<Vector<Double>>();

		vectors.add(usageTime);
		vectors.add(usageLevel);
		
		return vectors;
	}

	/**
	 * Splits the level changes into discharge segments, each running from a start point to a local
	 * minimum, then averages the drop over the total time. The result is 100 divided by that rate,
	 * truncated to int, in the units of the history Time values. For example, 100 at time 0 then
	 * 90 at time 10 gives a rate of 1 and a result of 100. Returns -1 when no usable segment
	 * exists.
	 */
	public int GetBatteryAverageLife()
	{
		Vector<Double> usageTime = new Vector<Double>();
		Vector<Double> usageLevel = new Vector<Double>();
		
		Vector<Double> onChargeTime = new Vector<Double>();
		Vector<Double> offChargeTime = new Vector<Double>();
		
		Vector<Double> onChargeLevel = new Vector<Double>();
		Vector<Double> offChargeLevel = new Vector<Double>();
		
		int discharged = -1;

		try
		{
			Vector<Vector<Double>> history = InitHistoryItems();

			usageTime = history.get(0);
			usageLevel = history.get(1);

			if (usageTime.size() > 0)
			{
				for (int i = 0; i < usageTime.size(); i++)
				{
					if (i < usageLevel.size())
					{
						// When starts and ends are equal in number, this point opens a new
						// segment.
						if (onChargeLevel.size() == offChargeLevel.size())
						{
							onChargeTime.add(usageTime.get(i));
							onChargeLevel.add(usageLevel.get(i));
						}
						else if (usageLevel.get(i) < usageLevel.get(i-1))
						{
							try
							{
								// A drop becomes an end only at a local minimum, meaning the next
								// level is higher or this is the last point.
								if (usageLevel.size() <= i + 1 || usageLevel.get(i) < usageLevel.get(i + 1))
								{
									offChargeTime.add(usageTime.get(i));
									offChargeLevel.add(usageLevel.get(i));
								}
							}
							catch (Exception exc)
							{
								Log.e("mce", MessageFormatter.format("[BatteryInfo] (GetBatteryAverageLife) Exception " + exc));
							}
						}
					}
				}
			}

			double usageSummation = 0, timePassed = 0;

			// If no end was found, the last level closes the single open segment, provided it is
			// below that segment's start.
			if (offChargeLevel.size() == 0 && usageTime.size() > 0 && usageLevel.size() > 0)
			{
				Double lastLevel = usageLevel.get(usageLevel.size()-1);

				if (lastLevel < onChargeLevel.get(0))
				{
					offChargeLevel.add(lastLevel);
					offChargeTime.add(usageTime.get(usageTime.size()-1));
				}
			}
			else if (onChargeLevel.size() > offChargeLevel.size() && onChargeTime.size() > offChargeTime.size())
			{
				// A trailing start with no matching end is dropped.
				onChargeLevel.setSize(onChargeLevel.size() - 1);
				onChargeTime.setSize(onChargeTime.size() - 1);
			}

			// The average is computed only when all four vectors have the same length.
			if (onChargeTime.size() == offChargeTime.size()
					&& onChargeTime.size() == onChargeLevel.size()
					&& onChargeTime.size() == offChargeLevel.size())
			{
				for (int k = 0; k < onChargeTime.size(); k++)
				{
					double batteryDrainForThisCharge = offChargeTime.get(k) - onChargeTime.get(k);
					double percentageDischargedPerMin = ((double) onChargeLevel.get(k) -
							(double) offChargeLevel.get(k)) / batteryDrainForThisCharge;

					// Segments with a zero rate add nothing to either sum.
					if (percentageDischargedPerMin != 0)
					{
						usageSummation += batteryDrainForThisCharge * percentageDischargedPerMin;
						timePassed += batteryDrainForThisCharge;
					}
				}

				if (usageSummation != 0)
					discharged = (int) Math.abs(100 / (usageSummation / timePassed));
			}
		}
		catch (Exception ex)
		{
			Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryInfo] (GetBatteryAverageLife) Exception ", ex)));
		}

		return discharged;
	}
}

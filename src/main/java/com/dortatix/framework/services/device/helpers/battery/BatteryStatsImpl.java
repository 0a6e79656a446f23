/*
 * Wraps the platform's internal battery-statistics class through reflection, so callers can read
 * battery, radio, screen, network and per-app usage figures without compiling against that class.
 * Most wrappers look up a public method or field by name on a stored Class object, invoke it on a
 * stored instance, and turn any reflection failure into a fixed default: -1, false or null. The
 * inner classes HistoryItem, Timer and Uid, plus Uid's nested Wakelock, Proc and Sensor, each hold
 * one Class/instance pair. That pair is either adopted from an object the platform returned or
 * built by searching the platform class's public member classes by name. These are non-static
 * inner classes, so the first three need an enclosing BatteryStatsImpl and the last three need an
 * enclosing Uid. The outer wrappers call the platform only inside a branch guarded by Prepare().
 */
package com.dortatix.framework.services.device.helpers.battery;

import android.util.Log;
import android.util.SparseArray;

import strings.StringJoins;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import logging.MessageFormatter;

public class BatteryStatsImpl {
	
	/**
	 * Platform class and instance that every outer wrapper invokes on. Both start null and nothing
	 * shown assigns them, so the Prepare() guard in each wrapper is what keeps the wrappers from
	 * using them.
	 */
	Class<?> m_rBatteryStatsImpl = null;
	private Object m_bsiInstance = null;

	/**
	 * Reads a public static int of the platform class by name. Passing null to getInt works only
	 * because the field is static. Any failure is swallowed and yields -1: a missing class, no
	 * such public field, or a field not widenable to int. A constant whose real value is -1
	 * therefore looks the same as a failure.
	 */
	public static int GetStaticInt(String fieldName) {
		try {
			Class<?> bsiClass = Class.forName("com.android.internal.os.BatteryStatsImpl");
			Field intField = bsiClass.getField(fieldName);
			intField.setAccessible(true);
			
			return intField.getInt(null);
		}
		catch (Exception ex) {}
		return -1;
	}
	
	/**
	 * Calls Prepare() once and ignores its result. Each outer wrapper calls Prepare() again before
	 * every reflective call, so no state from construction is relied on.
	 */
	public BatteryStatsImpl() {
		Prepare();
	}
	
	// Always reports failure, so every outer-instance call falls back to its default value
	private boolean Prepare() {
		
		return false;
	}
	
	/**
	 * HISTORY ITEM SPECIFIC INFO
	 *
	 */
	public final class HistoryItem {
		/**
		 * Runtime class of the wrapped history record and the record itself. getNextHistoryLocked
		 * uses the class as the parameter type and the record as the argument, and the getters
		 * below then read fields off that same record.
		 */
		Class<?> m_rHistoryItem = null;
		Object m_hiInstance = null;
		
		// Time
		public long time;
		
		// Commands
		public static final byte CMD_NULL = 0;
		public static final byte CMD_UPDATE = 1;
		public static final byte CMD_START = 2;
		public static final byte CMD_OVERFLOW = 3;
		
		/**
		 * Shares the value 0 with CMD_NULL, so a cmd of 0 matches both constants and cannot tell
		 * them apart.
		 */
		public static final byte CMD_UPDATE_DEPRECATED = 0;
		
		// States
		public static final int STATE_BRIGHTNESS_MASK = 0x0000000f;
	    /**
	     * Each multi-bit field is read as (states & MASK) >> SHIFT. For states 0x00000234 that
	     * gives brightness 4, signal strength (0x30 >> 4) = 3 and phone state (0x200 >> 8) = 2.
	     */
	    public static final int STATE_BRIGHTNESS_SHIFT = 0;
	    public static final int STATE_SIGNAL_STRENGTH_MASK = 0x000000f0;
	    public static final int STATE_SIGNAL_STRENGTH_SHIFT = 4;
	    public static final int STATE_PHONE_STATE_MASK = 0x00000f00;
	    public static final int STATE_PHONE_STATE_SHIFT = 8;
	    public static final int STATE_DATA_CONNECTION_MASK = 0x0000f000;
	    public static final int STATE_DATA_CONNECTION_SHIFT = 12;
	    /**
	     * Single-bit flags are tested with (states & FLAG) != 0. The lowest flag is bit 16
	     * (0x00010000), so no flag overlaps the four 4-bit fields packed into the low 16 bits.
	     */
	    public static final int STATE_WIFI_ON_FLAG =       0x00020000;
	    public static final int STATE_WIFI_RUNNING_FLAG =  0x04000000;
	    public static final int STATE_WAKE_LOCK_FLAG =     0x40000000;
	    public static final int STATE_SENSOR_ON_FLAG =     0x20000000;
	    public static final int STATE_GPS_ON_FLAG =        0x10000000;
	    public static final int STATE_PHONE_IN_CALL_FLAG = 0x00040000;
	    public static final int STATE_SCREEN_ON_FLAG =     0x00100000;
	    public static final int STATE_BATTERY_PLUGGED_FLAG = 0x00080000;
	    public static final int STATE_WIFI_SCAN_FLAG =     0x01000000;
	    public static final int STATE_AUDIO_ON_FLAG =      0x00400000;
	    public static final int STATE_BLUETOOTH_ON_FLAG =  0x00010000;
	    public static final int STATE_VIDEO_ON_FLAG =      0x00200000;
	    public static final int STATE_WIFI_FULL_LOCK_FLAG = 0x02000000;
	    public static final int STATE_PHONE_SCANNING_FLAG = 0x08000000;
	    public static final int STATE_WIFI_MULTICAST_ON_FLAG = 0x00800000;
		
		/**
		 * Union of the GPS-on, screen-on, battery-plugged and in-call flags. Worked out,
		 * 0x10000000 | 0x00100000 | 0x00080000 | 0x00040000 = 0x101c0000.
		 */
		public static final int MOST_INTERESTING_STATES = 0x101c0000;
		
		/**
		 * Adopts a record the platform already returned. A null argument throws
		 * NullPointerException from getClass(), so no wrapper is built.
		 */
		public HistoryItem(Object instance) {
			m_rHistoryItem = instance.getClass();
			m_hiInstance = instance;
		}
		
		/**
		 * Builds a fresh record by scanning the platform class's public member classes for a
		 * case-insensitive match on the binary name, written with '$'. getClasses() also reports
		 * public member classes declared in superclasses. If nothing matches, both fields stay
		 * null without any log. If the constructor step throws, the exception is logged instead.
		 */
		public HistoryItem() {
			Class<?> bsiClass = null;
			try {
				bsiClass = Class.forName("com.android.internal.os.BatteryStatsImpl");
				
				if (bsiClass != null) {
					// Look for the class among the public member classes
					Class<?>[] classList = bsiClass.getClasses();
					for (int i = 0; i < classList.length; i++) {
						Class<?> current = classList[i];
						if ((current.getName().compareToIgnoreCase("android.os.BatteryStats$HistoryItem")) == 0) {
							// Found it; create an instance
							m_rHistoryItem = current;
							
							// getConstructor finds only a public no-argument constructor. An
							// absent or non-public one throws NoSuchMethodException, which is
							// caught below after m_rHistoryItem is already set.
							Constructor<?> histConst = m_rHistoryItem.getConstructor();
							m_hiInstance = histConst.newInstance();
							
							// Stops at the first match so that later entries in the array cannot
							// replace the chosen class.
							break;
						}
					}
				}
			}
			catch (Exception ex) {
				Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryStatsImpl]-[HistoryItem] (HistoryItem) Exception: ", ex)));
			}
		}
		
		/**
		 * Reads a public field, declared or inherited, of the wrapped record by name and returns
		 * it boxed. It logs and returns null when the class is null, the field is absent or the
		 * read fails.
		 */
		private Object getField(String fieldName)
		{
			Object retVal = null;
			
			try {
				Field field = m_rHistoryItem.getField(fieldName);
				field.setAccessible(true);
				retVal = field.get(m_hiInstance);
			}
			catch (Exception ex) {
				retVal = null;
				Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryStatsImpl] [HistoryItem] (getField) Exception: ", ex)));
			}
			
			return retVal;
		}
		
		/**
		 * Each getter unboxes getField's result through a cast. A null from a failed lookup
		 * surfaces as NullPointerException, and a field of another type as ClassCastException. Use
		 * these only on records whose class really has these fields.
		 */
		public long getTime() {
			return (Long)getField("time");
		}
		
		public int getStates() {
			return (Integer)getField("states");
		}
		
		public byte getCmd() {
			return (Byte)getField("cmd");
		}
		
		public byte getBatteryHealth() {
			return (Byte)getField("batteryHealth");
		}
		
		public byte getBatteryLevel() {
			return (Byte)getField("batteryLevel");
		}
		
		public byte getBatteryPlugType() {
			return (Byte)getField("batteryPlugType");
		}
		
		public byte getBatteryStatus() {	
			return (Byte)getField("batteryStatus");
		}
		
		/**
		 * Temperature and voltage are unboxed as Character, so the platform field must be a char
		 * (an unsigned 16-bit value). Any other type throws ClassCastException here.
		 */
		public char getBatteryTemperature() {
			return (Character)getField("batteryTemperature");
		}
		
		public char getBatteryVoltage() {
			return (Character)getField("batteryVoltage");
		}
	};
	
	/**
	 * TIME SPECIFIC INFO
	 *
	 */
	public final class Timer {
		/**
		 * Class and instance of the wrapped timer. They are set only by the adopting constructor
		 * below.
		 */
		Class<?> m_rTimer = null;
		Object m_timerInstance = null;
		
		/**
		 * Timer can only be built from an existing platform object; unlike the other wrappers, it
		 * has no search-based constructor.
		 */
		public Timer(Object instance) {
			m_rTimer = instance.getClass();
			m_timerInstance = instance;
		}
		
		/**
		 * Looks up the public getTotalTimeLocked(long, int) on the runtime class and invokes it.
		 * The boxed arguments are unwrapped by invoke, and the Long result is unboxed on return.
		 * It returns -1 both when the call throws (after logging) and when no class is held.
		 */
		public long getTotalTimeLocked(long batteryUptime, int which) {
			if (m_rTimer != null) {
				try {
					Method rMethod = m_rTimer.getMethod("getTotalTimeLocked", long.class, int.class);
					return (Long)rMethod.invoke(m_timerInstance, batteryUptime, which);
				}
				catch (Exception ex) {
					Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryStatsImpl]-[Timer] (getTotalTimeLocked) Exception: ", ex)));
					
					return -1L;
				}
			}
			return -1L;
		}
	}
	
	/**
	 * UID SPECIFIC INFO
	 *
	 */
	public final class Uid {
		/**
		 * Class and instance that every Uid getter reflects on. When the class is null, each
		 * getter skips the call and returns its default without logging.
		 */
		Class<?> m_rUid = null;
		Object m_uidInstance = null;
		
		/**
		 * Constructor
		 * @param instance Construct from a native 'Uid' object
		 */
		public Uid(Object instance) {
			m_rUid = instance.getClass();
			m_uidInstance = instance;
		}
		
		/**
		 * Constructor
		 * @param uid Construct from 'uid'
		 */
		public Uid(int uid) {
			// Searches the member classes like HistoryItem(), but requires a public constructor
			// taking an int and passes uid to it. If the class is found but the constructor step
			// fails, m_rUid is set while m_uidInstance stays null. The getters then fail inside
			// invoke and still return their defaults.
			Class<?> bsiClass = null;
			try {
				bsiClass = Class.forName("com.android.internal.os.BatteryStatsImpl");
				
				if (bsiClass != null) {
					// Look for the class among the public member classes
					Class<?>[] classList = bsiClass.getClasses();
					for (int i = 0; i < classList.length; i++) {
						Class<?> current = classList[i];
						if ((current.getName().compareToIgnoreCase("com.android.internal.os.BatteryStatsImpl$Uid")) == 0) {
							// Found it; create an instance
							m_rUid = current;
							
							Constructor<?> uidConst = m_rUid.getConstructor(int.class);
							m_uidInstance = uidConst.newInstance(uid);
							
							break;
						}
					}
				}
			}
			catch (Exception ex) {
				Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryStatsImpl]-[Uid] (Uid) Exception: ", ex)));
			}
		}
		
		/**
		 * The cast to Map is unchecked, so the key and value types are not verified here; a
		 * mismatch surfaces only when the caller reads entries. null means no class is held or the
		 * call failed, which callers must treat apart from an empty map.
		 */
		public Map<Integer, ?> getSensorStats() {
			if (m_rUid != null) {
				try {
					Method rMethod = m_rUid.getMethod("getSensorStats");
					return (Map<Integer, ?>)rMethod.invoke(m_uidInstance);
				}
				catch (Exception ex) {
					Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryStatsImpl]-[Uid] (getSensorStats) Exception: ", ex)));
				}
			}
			return null;
		}
		
		/**
		 * Same pattern as getSensorStats, but the keys are declared as String.
		 */
		public Map<String, ?> getProcessStats() {
			if (m_rUid != null) {
				try {
					Method rMethod = m_rUid.getMethod("getProcessStats");
					return (Map<String, ?>)rMethod.invoke(m_uidInstance);
				}
				catch (Exception ex) {
					Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryStatsImpl]-[Uid] (getProcessStats) Exception: ", ex)));
				}
			}
			return null;
		}
		
		/**
		 * Same pattern again; the values are platform objects that are returned untyped.
		 */
		public Map<String, ?> getWakelockStats() {
			if (m_rUid != null) {
				try {
					Method rMethod = m_rUid.getMethod("getWakelockStats");
					return (Map<String, ?>)rMethod.invoke(m_uidInstance);
				}
				catch (Exception ex) {
					Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryStatsImpl]-[Uid] (getWakelockStats) Exception: ", ex)));
				}
			}
			return null;
		}
		
		/**
		 * which is passed through unchanged as an int, and its meaning is left to the platform
		 * method. -1 is returned when no class is held or the call throws.
		 */
		public long getTcpBytesReceived(int which) {
			if (m_rUid != null) {
				try {
					Method rMethod = m_rUid.getMethod("getTcpBytesReceived", int.class);
					return (Long)rMethod.invoke(m_uidInstance, which);
				}
				catch (Exception ex) {
					Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryStatsImpl]-[Uid] (getTcpBytesReceived) Exception: ", ex)));
				}
			}
			return -1L;
		}
		
		/**
		 * Mirrors getTcpBytesReceived: the same lookup, argument and -1 failure value.
		 */
		public long getTcpBytesSent(int which) {
			if (m_rUid != null) {
				try {
					Method rMethod = m_rUid.getMethod("getTcpBytesSent", int.class);
					return (Long)rMethod.invoke(m_uidInstance, which);
				}
				catch (Exception ex) {
					Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryStatsImpl]-[Uid] (getTcpBytesSent) Exception: ", ex)));
				}
			}
			return -1L;
		}
		
		/**
		 * The cast to Integer requires the platform method to return an int. -1 is the failure
		 * value.
		 */
		public int getUid() {
			if (m_rUid != null) {
				try {
					Method rMethod = m_rUid.getMethod("getUid");
					return (Integer)rMethod.invoke(m_uidInstance);
				}
				catch (Exception ex) {
					Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryStatsImpl]-[Uid] (getUid) Exception: ", ex)));
				}
			}
			return -1;
		}
		
		/**
		 * The parameter order long then int must match the Class list passed to getMethod, or the
		 * lookup throws and -1 is returned.
		 */
		public long getWifiRunningTime(long batteryUptime, int which) {
			if (m_rUid != null) {
				try {
					Method rMethod = m_rUid.getMethod("getWifiRunningTime", long.class, int.class);
					return (Long)rMethod.invoke(m_uidInstance, batteryUptime, which);
				}
				catch (Exception ex) {
					Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryStatsImpl]-[Uid] (getWifiRunningTime) Exception: ", ex)));
				}
			}
			return -1L;
		}
		
		/**
		 * Wakelock information
		 *
		 */
		public final class Wakelock {
			/**
			 * Class and instance of the wrapped wakelock. Both stay null unless the two-stage scan
			 * in the no-argument constructor succeeds.
			 */
			Class<?> m_rWakelock = null;
			Object m_wlInstance = null;
			
			public Wakelock(Object instance) {
				m_rWakelock = instance.getClass();
				m_wlInstance = instance;
			}
			
			/**
			 * Scans for the Uid class first, and only then rescans the same member-class list of
			 * the platform class for the nested name. break exits only the inner loop, so the
			 * outer scan still runs to the end of the list. Both fields stay null if no names
			 * match.
			 */
			public Wakelock() {
				Class<?> bsiClass = null;
				try {
					bsiClass = Class.forName("com.android.internal.os.BatteryStatsImpl");
					
					if (bsiClass != null) {
						// Look for the class among the public member classes
						Class<?>[] classList = bsiClass.getClasses();
						for (int i = 0; i < classList.length; i++) {
							Class<?> current = classList[i];
							if ((current.getName().compareToIgnoreCase("com.android.internal.os.BatteryStatsImpl$Uid")) == 0) {
								// We found uid first...
								for (int j = 0; j < classList.length; j++) {
									current = classList[j];
									if ((current.getName().compareToIgnoreCase("com.android.internal.os.BatteryStatsImpl$Uid$Wakelock")) == 0) {
										// Found it; create an instance
										m_rWakelock = current;
										
										// Requires a public no-argument constructor. A failure
										// here is logged with m_rWakelock already set and
										// m_wlInstance still null.
										Constructor<?> wlConst = m_rWakelock.getConstructor();
										m_wlInstance = wlConst.newInstance();
										
										break;
									}
								}
							}
						}
					}
				}
				catch (Exception ex) {
					Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryStatsImpl]-[Wakelock] (Wakelock) Exception: ", ex)));
				}
			}
			
			/**
			 * Returns the platform result as an Object without casting. It returns null when no
			 * class is held or the call throws, so a null result means either a failure or a null
			 * platform value.
			 */
			public Object getWakeTime(int type) {
				Object retVal = null;
				if (m_rWakelock != null) {
					try {
						Method rMethod = m_rWakelock.getMethod("getWakeTime", int.class);
						retVal = rMethod.invoke(m_wlInstance, type);
					}
					catch (Exception ex) {
						Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryStatsImpl]-[Wakelock] (getWakeTime) Exception: ", ex)));
					}
				}
				return retVal;
			}
		};
		
		/**
		 * Process Information
		 *
		 */
		public final class Proc {
			/**
			 * Class and instance of the wrapped process record. They are used by every getter
			 * below.
			 */
			Class<?> m_rProc = null;
			Object m_procInstance = null;
			
			public Proc(Object instance) {
				m_rProc = instance.getClass();
				m_procInstance = instance;
			}
			
			/**
			 * Same two-stage name scan as Wakelock(), this time looking for the nested Proc name
			 * and its public no-argument constructor.
			 */
			public Proc() {
				Class<?> bsiClass = null;
				try {
					bsiClass = Class.forName("com.android.internal.os.BatteryStatsImpl");
					
					if (bsiClass != null) {
						// Look for the class among the public member classes
						Class<?>[] classList = bsiClass.getClasses();
						for (int i = 0; i < classList.length; i++) {
							Class<?> current = classList[i];
							if ((current.getName().compareToIgnoreCase("com.android.internal.os.BatteryStatsImpl$Uid")) == 0) {
								// We found uid first...
								for (int j = 0; j < classList.length; j++) {
									current = classList[j];
									if ((current.getName().compareToIgnoreCase("com.android.internal.os.BatteryStatsImpl$Uid$Proc")) == 0) {
										// Found it; create an instance
										m_rProc = current;
										
										Constructor<?> procConst = m_rProc.getConstructor();
										m_procInstance = procConst.newInstance();
										
										break;
									}
								}
							}
						}
					}
				}  
				catch (Exception ex) {
					Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryStatsImpl]-[Proc] (Proc) Exception: ", ex)));
				}
			}
			
			/**
			 * Each Proc getter returns -1 if no class is held. If the reflective call throws, the
			 * getter logs the exception and then returns -1.
			 */
			public long getForegroundTime(int which) {
				if (m_rProc != null) {
					try {
						Method rMethod = m_rProc.getMethod("getForegroundTime", int.class);
						return (Long)rMethod.invoke(m_procInstance, which);
					}
					catch (Exception ex) {
						Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryStatsImpl]-[Proc] (getForegroundTime) Exception: ", ex)));
					}
				}
				return -1L;
			}
			
			public long getSystemTime(int which) {
				if (m_rProc != null) {
					try {
						Method rMethod = m_rProc.getMethod("getSystemTime", int.class);
						return (Long)rMethod.invoke(m_procInstance, which);
					}
					catch (Exception ex) {
						Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryStatsImpl]-[Proc] (getSystemTime) Exception: ", ex)));
					}
				}
				return -1L;
			}
			
			/**
			 * Both ints go to the platform unchanged, and speedStep is not range-checked here. If
			 * the platform call throws for a given step, the result is -1.
			 */
			public long getTimeAtCpuSpeedStep(int speedStep, int which) {
				if (m_rProc != null) {
					try {
						Method rMethod = m_rProc.getMethod("getTimeAtCpuSpeedStep", int.class, int.class);
						return (Long)rMethod.invoke(m_procInstance, speedStep, which);
					}
					catch (Exception ex) {
						Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryStatsImpl]-[Proc] (getTimeAtCpuSpeedStep) Exception: ", ex)));
					}
				}
				return -1L;
			}
			
			public long getUserTime(int which) {
				if (m_rProc != null) {
					try {
						Method rMethod = m_rProc.getMethod("getUserTime", int.class);
						return (Long)rMethod.invoke(m_procInstance, which);
					}
					catch (Exception ex) {
						Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryStatsImpl]-[Proc] (getUserTime) Exception: ", ex)));
					}
				}
				return -1L;
			}
		};
		
		/**
		 * Sensor Specific Information
		 *
		 */
		public final class Sensor {
			/**
			 * Class and instance of the wrapped sensor record. They are null when the scan in
			 * Sensor() finds no match.
			 */
			Class<?> m_rSensor = null;
			Object m_sensorInstance = null;
			
	        public static final int GPS = -10000;

			
			public Sensor(Object instance) {
				m_rSensor = instance.getClass();
				m_sensorInstance = instance;
			}
			
			/**
			 * Same two-stage name scan as Wakelock(), this time for the nested Sensor name.
			 */
			public Sensor() {
				Class<?> bsiClass = null;
				try {
					bsiClass = Class.forName("com.android.internal.os.BatteryStatsImpl");
					
					if (bsiClass != null) {
						// Look for the class among the public member classes
						Class<?>[] classList = bsiClass.getClasses();
						for (int i = 0; i < classList.length; i++) {
							Class<?> current = classList[i];
							if ((current.getName().compareToIgnoreCase("com.android.internal.os.BatteryStatsImpl$Uid")) == 0) {
								// We found uid first...
								for (int j = 0; j < classList.length; j++) {
									current = classList[j];
									if ((current.getName().compareToIgnoreCase("com.android.internal.os.BatteryStatsImpl$Uid$Sensor")) == 0) {
										// Found it; create an instance
										m_rSensor = current;
										
										Constructor<?> sensorConst = m_rSensor.getConstructor();
										m_sensorInstance = sensorConst.newInstance();
										
										break;
									}
								}
							}
						}
					}
				}  
				catch (Exception ex) {
					Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryStatsImpl]-[Sensor] (Sensor) Exception: ", ex)));
				}
			}
			
			/**
			 * The cast requires an int result. -1 signals that no class is held or that the call
			 * failed.
			 */
			public int getHandle() {
				if (m_rSensor != null) {
					try {
						Method rMethod = m_rSensor.getMethod("getHandle");
						return (Integer)rMethod.invoke(m_sensorInstance);
					}
					catch (Exception ex) {
						Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryStatsImpl]-[Sensor] (getHandle) Exception: ", ex)));
					}
				}
				return -1;
			}
			
			/**
			 * Returns the platform object as it is. On failure it returns -1 autoboxed to Integer,
			 * so callers must check the runtime type, not null, to detect failure.
			 */
			public Object getSensorTime() {
				if (m_rSensor != null) {
					try {
						Method rMethod = m_rSensor.getMethod("getSensorTime");
						return rMethod.invoke(m_sensorInstance);
					}
					catch (Exception ex) {
						Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryStatsImpl]-[Sensor] (getSensorTime) Exception: ", ex)));
					}
				}
				return -1;
			}
		}
	};
    
    /**
     * Every outer wrapper has this shape. It enters the reflective branch only if Prepare()
     * returns true, looks up the public method by name and exact parameter types, invokes it on
     * m_bsiInstance, and unboxes the result. Failures inside the branch leave retValue at its
     * default, so the caller sees the same -1 whether the guard failed or the call did.
     */
    public long computeBatteryRealtime(long curTime, int which) {
    	if (Prepare()) {
    		Method method = null;
    		long retValue = -1L;
    		
    		try {
    			// The Class array must list primitive long and int, not Long and Integer, or
    			// getMethod throws NoSuchMethodException.
    			method = m_rBatteryStatsImpl.getMethod("computeBatteryRealtime", new Class[] { long.class, int.class });
    			retValue = (Long)method.invoke(m_bsiInstance, new Object[] { curTime, which });
    		}
    		catch (Exception ex) {}
    		
    		return retValue;
    	}
    	
    	return -1L;
    }
    
    public long computeBatteryUptime(long curTime, int which) {
    	if (Prepare()) {
    		Method method = null;
    		long retValue = -1L;
    		
    		try {
    			method = m_rBatteryStatsImpl.getMethod("computeBatteryUptime", new Class[] { long.class, int.class });
    			retValue = (Long)method.invoke(m_bsiInstance, new Object[] { curTime, which });
    		}
    		catch (Exception ex) {
    			Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryStatsImpl] (computeBatteryUptime) Exception: ", ex)));
    		}
    		
    		return retValue;
    	}
    	
    	return -1L;
    }
    
    /**
     * retValue needs no initializer because the catch returns false. It is therefore definitely
     * assigned on the only path that reaches the final return.
     */
    public boolean finishIteratingHistoryLocked() {
    	if (Prepare()) {
    		Method method = null;
    		boolean retValue;
    		
    		try {
    			method = m_rBatteryStatsImpl.getMethod("finishIteratingHistoryLocked");
    			retValue = (Boolean)method.invoke(m_bsiInstance);
    		}
    		catch (Exception ex) {
    			return false;
    		}
    		
    		return retValue;
    	}
    	
    	return false;
    };

    /**
     * Takes no arguments, so getMethod is called with the name alone and invoke with only the
     * target instance.
     */
    public long getAwakeTimeBattery() {
    	if (Prepare()) {
    		Method method = null;
    		long retValue = -1L;
    		
    		try {
    			method = m_rBatteryStatsImpl.getMethod("getAwakeTimeBattery");
    			retValue = (Long)method.invoke(m_bsiInstance);
    		}
    		catch (Exception ex) {}
    		
    		return retValue;
    	}
    	
    	return -1L;
    };

    public long getAwakeTimePlugged() {
    	if (Prepare()) {
    		Method method = null;
    		long retValue = -1L;
    		
    		try {
    			method = m_rBatteryStatsImpl.getMethod("getAwakeTimePlugged");
    			retValue = (Long)method.invoke(m_bsiInstance);
    		}
    		catch (Exception ex) {}
    		
    		return retValue;
    	}
    	
    	return -1L;
    };

    /**
     * Same (long, int) signature as computeBatteryRealtime, with the same -1 default.
     */
    public long getBluetoothOnTime(long batteryRealtime, int which) {
    	if (Prepare()) {
    		Method method = null;
    		long retValue = -1L;
    		
    		try {
    			method = m_rBatteryStatsImpl.getMethod("getBluetoothOnTime", new Class[] { long.class, int.class });
    			retValue = (Long)method.invoke(m_bsiInstance, new Object[] { batteryRealtime, which });
    		}
    		catch (Exception ex) {}
    		
    		return retValue;
    	}
    	
    	return -1L;
    };

    /**
     * int results use -1 as the failure value, as the long wrappers do.
     */
    public int getBluetoothPingCount() {
    	if (Prepare()) {
    		Method method = null;
    		int retValue = -1;
    		
    		try {
    			method = m_rBatteryStatsImpl.getMethod("getBluetoothPingCount");
    			retValue = (Integer)method.invoke(m_bsiInstance);
    		}
    		catch (Exception ex) {}
    		
    		return retValue;
    	}
    	
    	return -1;
    };

    /**
     * Same no-argument int pattern. Both the guard failure and the call failure give -1.
     */
    public int getDischargeCurrentLevel() {
    	if (Prepare()) {
    		Method method = null;
    		int retValue = -1;
    		
    		try {
    			method = m_rBatteryStatsImpl.getMethod("getDischargeCurrentLevel");
    			retValue = (Integer)method.invoke(m_bsiInstance);
    		}
    		catch (Exception ex) {}
    		
    		return retValue;
    	}
    	
    	return -1;
    };

    public int getDischargeStartLevel() {
    	if (Prepare()) {
    		Method method = null;
    		int retValue = -1;
    		
    		try {
    			method = m_rBatteryStatsImpl.getMethod("getDischargeStartLevel");
    			retValue = (Integer)method.invoke(m_bsiInstance);
    		}
    		catch (Exception ex) {}
    		
    		return retValue;
    	}
    	
    	return -1;
    };

    public long getGlobalWifiRunningTime(long batteryRealtime, int which) {
    	if (Prepare()) {
    		Method method = null;
    		long retValue = -1L;
    		
    		try {
    			method = m_rBatteryStatsImpl.getMethod("getGlobalWifiRunningTime", new Class[] { long.class, int.class });
    			retValue = (Long)method.invoke(m_bsiInstance, new Object[] { batteryRealtime, which });
    		}
    		catch (Exception ex) {}
    		
    		return retValue;
    	}
    	
    	return -1L;
    };

    /**
     * The high and low discharge-amount wrappers are identical apart from the method name each one
     * looks up.
     */
    public int getHighDischargeAmountSinceCharge() {
    	if (Prepare()) {
    		Method method = null;
    		int retValue = -1;
    		
    		try {
    			method = m_rBatteryStatsImpl.getMethod("getHighDischargeAmountSinceCharge");
    			retValue = (Integer)method.invoke(m_bsiInstance);
    		}
    		catch (Exception ex) {}
    		
    		return retValue;
    	}
    	
    	return -1;
    };

    public int getLowDischargeAmountSinceCharge() {
    	if (Prepare()) {
    		Method method = null;
    		int retValue = -1;
    		
    		try {
    			method = m_rBatteryStatsImpl.getMethod("getLowDischargeAmountSinceCharge");
    			retValue = (Integer)method.invoke(m_bsiInstance);
    		}
    		catch (Exception ex) {}
    		
    		return retValue;
    	}
    	
    	return -1;
    };

    /**
     * Takes one int, looked up as int.class and passed boxed to invoke.
     */
    public long getMobileTcpBytesReceived(int which) {
    	if (Prepare()) {
    		Method method = null;
    		long retValue = -1L;
    		
    		try {
    			method = m_rBatteryStatsImpl.getMethod("getMobileTcpBytesReceived", int.class);
    			retValue = (Long)method.invoke(m_bsiInstance, which);
    		}
    		catch (Exception ex) {}
    		
    		return retValue;
    	}
    	
    	return -1L;
    };

    public long getMobileTcpBytesSent(int which) {
    	if (Prepare()) {
    		Method method = null;
    		long retValue = -1L;
    		
    		try {
    			method = m_rBatteryStatsImpl.getMethod("getMobileTcpBytesSent", int.class);
    			retValue = (Long)method.invoke(m_bsiInstance, which);
    		}
    		catch (Exception ex) {}
    		
    		return retValue;
    	}
    	
    	return -1L;
    };
    
    /**
     * The parameter type comes from out.m_rHistoryItem, so out must wrap a record whose class
     * matches the platform method's parameter. A null out, or an out whose search found nothing,
     * makes the lookup fail and yields false. After a true result, the values are read through
     * out's getters, which read that same wrapped record.
     */
    public boolean getNextHistoryLocked(HistoryItem out) {
    	if (Prepare()) {
    		Method method = null;
    		boolean retValue = false;
    		
    		try {
    			method = m_rBatteryStatsImpl.getMethod("getNextHistoryLocked", new Class[] { out.m_rHistoryItem });
    			retValue = (Boolean)method.invoke(m_bsiInstance, new Object[] { out.m_hiInstance });
    		}
    		catch (Exception ex) {}
    		
    		return retValue;
    	}
    	
    	return false;
    };
    
    /**
     * Same (long, int) pattern; -1 covers both a failed guard and a failed call.
     */
    public long getPhoneOnTime(long batteryRealtime, int which) {
    	if (Prepare()) {
    		Method method = null;
    		long retValue = -1L;
    		
    		try {
    			method = m_rBatteryStatsImpl.getMethod("getPhoneOnTime", new Class[] { long.class, int.class });
    			retValue = (Long)method.invoke(m_bsiInstance, new Object[] { batteryRealtime, which });
    		}
    		catch (Exception ex) {}
    		
    		return retValue;
    	}
    	
    	return -1L;
    };
    
    public long getPhoneSignalScanningTime(long batteryRealtime, int which) {
    	if (Prepare()) {
    		Method method = null;
    		long retValue = -1L;
    		
    		try {
    			method = m_rBatteryStatsImpl.getMethod("getPhoneSignalScanningTime", new Class[] { long.class, int.class });
    			retValue = (Long)method.invoke(m_bsiInstance, new Object[] { batteryRealtime, which });
    		}
    		catch (Exception ex) {}
    		
    		return retValue;
    	}
    	
    	return -1L;
    };

    /**
     * The argument order is bin, time, which. The Object array must follow the same order as the
     * Class array, or invoke throws and -1 is returned.
     */
    public long getPhoneSignalStrengthTime(int strengthBin, long batteryRealtime, int which) {
    	if (Prepare()) {
    		Method method = null;
    		long retValue = -1L;
    		
    		try {
    			method = m_rBatteryStatsImpl.getMethod("getPhoneSignalStrengthTime", new Class[] { int.class, long.class, int.class });
    			retValue = (Long)method.invoke(m_bsiInstance, new Object[] { strengthBin, batteryRealtime, which });
    		}
    		catch (Exception ex) {}
    		
    		return retValue;
    	}
    	
    	return -1L;
    };
    
    /**
     * No-argument long wrapper with -1 as the default.
     */
    public long getRadioDataUptime() {
    	if (Prepare()) {
    		Method method = null;
    		long retValue = -1L;
    		
    		try {
    			method = m_rBatteryStatsImpl.getMethod("getRadioDataUptime");
    			retValue = (Long)method.invoke(m_bsiInstance);
    		}
    		catch (Exception ex) {}
    		
    		return retValue;
    	}
    	
    	return -1L;
    };

    /**
     * The same three-argument order and types as getPhoneSignalStrengthTime.
     */
    public long getScreenBrightnessTime(int brightnessBin, long batteryRealtime, int which) {
    	if (Prepare()) {
    		Method method = null;
    		long retValue = -1L;
    		
    		try {
    			method = m_rBatteryStatsImpl.getMethod("getScreenBrightnessTime", new Class[] { int.class, long.class, int.class });
    			retValue = (Long)method.invoke(m_bsiInstance, new Object[] { brightnessBin, batteryRealtime, which });
    		}
    		catch (Exception ex) {}
    		
    		return retValue;
    	}
    	
    	return -1L;
    };
    
    public long getScreenOnTime(long batteryRealtime, int which) {
    	if (Prepare()) {
    		Method method = null;
    		long retValue = -1L;
    		
    		try {
    			method = m_rBatteryStatsImpl.getMethod("getScreenOnTime", new Class[] { long.class, int.class });
    			retValue = (Long)method.invoke(m_bsiInstance, new Object[] { batteryRealtime, which });
    		}
    		catch (Exception ex) {}
    		
    		return retValue;
    	}
    	
    	return -1L;
    };

    /**
     * The total, mobile and per-Uid TCP byte wrappers share one pattern and the -1 failure value.
     */
    public long getTotalTcpBytesReceived(int which) {
    	if (Prepare()) {
    		Method method = null;
    		long retValue = -1L;
    		
    		try {
    			method = m_rBatteryStatsImpl.getMethod("getTotalTcpBytesReceived", int.class);
    			retValue = (Long)method.invoke(m_bsiInstance, which);
    		}
    		catch (Exception ex) {}
    		
    		return retValue;
    	}
    	
    	return -1L;
    };

    public long getTotalTcpBytesSent(int which) {
    	if (Prepare()) {
    		Method method = null;
    		long retValue = -1L;
    		
    		try {
    			method = m_rBatteryStatsImpl.getMethod("getTotalTcpBytesSent", int.class);
    			retValue = (Long)method.invoke(m_bsiInstance, which);
    		}
    		catch (Exception ex) {}
    		
    		return retValue;
    	}
    	
    	return -1L;
    };

    /**
     * Returns the platform SparseArray unchanged, with its values untyped here. null means the
     * guard failed or the call threw.
     */
    public SparseArray<?> getUidStats() {
    	if (Prepare()) {
    		Method method = null;
    		SparseArray<?> retValue = null;
    		
    		try {
    			method = m_rBatteryStatsImpl.getMethod("getUidStats");
    			retValue = (SparseArray<?>)method.invoke(m_bsiInstance);
    		}
    		catch (Exception ex) {}
    		
    		return retValue;
    	}
    	
    	return null;
    };

    /**
     * Same (long, int) pattern as getScreenOnTime.
     */
    public long getWifiOnTime(long batteryRealtime, int which) {
    	if (Prepare()) {
    		Method method = null;
    		long retValue = -1L;
    		
    		try {
    			method = m_rBatteryStatsImpl.getMethod("getWifiOnTime", new Class[] { long.class, int.class });
    			retValue = (Long)method.invoke(m_bsiInstance, new Object[] { batteryRealtime, which });
    		}
    		catch (Exception ex) {}
    		
    		return retValue;
    	}
    	
    	return -1L;
    };
    
    /**
     * Nothing here tracks whether start, next and finish are called in order; each call is
     * forwarded on its own. false covers both a false platform result and any failure.
     */
    public boolean startIteratingHistoryLocked() {
    	if (Prepare()) {
    		Method method = null;
    		boolean retValue;
    		
    		try {
    			method = m_rBatteryStatsImpl.getMethod("startIteratingHistoryLocked");
    			retValue = (Boolean)method.invoke(m_bsiInstance);
    		}
    		catch (Exception ex) {
    			return false;
    		}
    		
    		return retValue;
    	}
    	
    	return false;
    };
}

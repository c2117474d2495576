/*
 * Gives one access point to device hardware: feature detection, version strings, suspend timeouts,
 * touch lock, LEDs, vibration, clock, sleep, wake and reboot. Features are detected once in the
 * constructor and the version map is built there too. The constructor also saves the current
 * suspend timeouts and touch lock state, then sets both timeouts to NEVER, so the device stays
 * awake while the manager lives. dispose puts the saved values back, so it must be called when the
 * manager is no longer needed. LED calls write sysfs nodes, and vibration calls go to the platform
 * Vibrator.
 */
package com.belnozo.util.core.device;

import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;

import com.belnozo.device.BootType;
import com.belnozo.device.info.SYSTEM;
import com.belnozo.device.input.KeyboardManager;
import com.belnozo.device.input.TouchManager;
import com.belnozo.device.input.Trigger;
import com.belnozo.device.power.PowerManager;
import com.belnozo.device.power.SuspendTimeout;
import com.belnozo.util.Constants;
import com.belnozo.util.StringUtils;
import com.belnozo.util.collection.Selector;
import com.belnozo.util.core.Disposable;
import com.belnozo.util.data.Hive;
import com.belnozo.util.system.SysFs;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DeviceManager implements Disposable {
	/**
	 * Passed as the fallback to GLOBALS.get when no software version is stored.
	 */
	private static final String EMPTY_VERSION = "...";
	private static final String SOFTWARE_VERSION = "softwareVersion";

	/**
	 * Holds an entry for each of the five DeviceLeds constants, so blinkLed and setLed always find
	 * a node for a non-null LED.
	 */
	private static final Map<DeviceLeds, File> LEDS_TO_SYSFS;
	static {
		LEDS_TO_SYSFS = new HashMap<>();
		LEDS_TO_SYSFS.put(DeviceLeds.LEFT, SysFs.LED_LEFT);
		LEDS_TO_SYSFS.put(DeviceLeds.RIGHT, SysFs.LED_RIGHT);
		LEDS_TO_SYSFS.put(DeviceLeds.BOTTOM, SysFs.LED_BOTTOM);
		LEDS_TO_SYSFS.put(DeviceLeds.GOOD_READ, SysFs.LED_GOOD_READ);
		LEDS_TO_SYSFS.put(DeviceLeds.GREEN_SPOT, SysFs.LED_GREEN_SPOT);
	}

	/**
	 * Opened once when the class loads and shared by every instance.
	 */
	private static final Hive.Cell GLOBALS;
	static {
		GLOBALS = Hive.open(Hive.GLOBALS);
	}

	private final Context _context;
	private final PowerManager _powerManager;
	private final TouchManager _touchManager = new TouchManager();
	private final Vibrator _vibrator;

	/**
	 * Filled by detect with an entry for each of the eight DeviceFeatures constants, so has()
	 * never unboxes a missing value.
	 */
	private final Map<DeviceFeatures, Boolean> _features;

	/**
	 * Keys are upper case with spaces turned into underscores. getVersions returns this map
	 * itself, so changes made by a caller show up in later calls.
	 */
	private final Map<String, String> _versions = new HashMap<>();

	/**
	 * Timeouts in force before construction, which dispose restores.
	 */
	private SuspendTimeout _timeoutOnPower;
	private SuspendTimeout _timeoutOnBattery;
	private final boolean _wasTouchLocked;

	public DeviceManager(Context context) {
		_context = context;
		_powerManager = new PowerManager();
		_vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		_features = detect(context);

		Map<String, String> versions = SYSTEM.getVersions();
		// Normalizes keys: "boot loader" becomes "BOOT_LOADER", and "firmware" becomes "FIRMWARE",
		// which is the key getFirmware reads.
		for (String key : versions.keySet())
			_versions.put(key.toUpperCase().replace(" ", "_"), versions.get(key));
		_versions.put("SERIAL_NUMBER", Build.SERIAL.toUpperCase());
		_versions.put("SDK", String.format(Locale.getDefault(), "%d.%d", 1, 32));
		_versions.put("SELFSHOPPING_EXTENSION", String.format(Locale.getDefault(), "%d.%d", 0, 0));

		// These reads must come before the NEVER writes below; if the order were reversed, NEVER
		// would be saved and dispose would restore NEVER.
		_timeoutOnPower = _powerManager.getSuspendTimeout(true);
		_timeoutOnBattery = _powerManager.getSuspendTimeout(false);

		_powerManager.setSuspendTimeout(SuspendTimeout.NEVER, true);
		_powerManager.setSuspendTimeout(SuspendTimeout.NEVER, false);

		// Only recorded here, not changed; setTouchScreen may change the lock later, and dispose
		// reverts it to this value.
		_wasTouchLocked = _touchManager.isInputLocked();
	}

	@Override
	public void dispose() {
		// Restores the touch lock and both suspend timeouts captured at construction.
		_touchManager.lockInput(_wasTouchLocked);
		_powerManager.setSuspendTimeout(_timeoutOnPower, true);
		_powerManager.setSuspendTimeout(_timeoutOnBattery, false);
	}

	public String getCapabilities() {
		StringBuilder str = new StringBuilder();
		// Joins enabled feature names in lower case with '|'. For example, BLUETOOTH and WLAN give
		// "bluetooth|wlan". The order follows HashMap iteration, and the result is empty when no
		// feature is present.
		for (DeviceFeatures key : _features.keySet()) {
			if (!_features.get(key))
				continue;
			if (str.length() > 0)
				str.append('|');
			str.append(key.name().toLowerCase());
		}
		return str.toString();
	}

	public String getFirmware() { return _versions.get("FIRMWARE"); }

	public String getSerialNumber() { return _versions.get("SERIAL_NUMBER"); }

	public String getPlatform() { return Constants.PLATFORM_NAME; }

	public Map<String, String> getVersions() {
		// Refreshes SOFTWARE from the shared globals on every call, so a stored version appears
		// without rebuilding the manager.
		_versions.put("SOFTWARE", (String) GLOBALS.get(SOFTWARE_VERSION, EMPTY_VERSION));
		return _versions;
	}

	public boolean has(DeviceFeatures feature) { return _features.get(feature); }

	public int getSuspendTimeout() {
		// Reads the battery timeout (false), the same one setSuspendTimeout writes.
		SuspendTimeout timeout = _powerManager.getSuspendTimeout(false);
		return timeout.toSeconds();
	}
	public void setSuspendTimeout(int seconds) {
		// Zero or negative means never suspend: 0 gives NEVER, while 60 gives fromSeconds(60).
		SuspendTimeout timeout = seconds > 0 ? SuspendTimeout.fromSeconds(seconds) : SuspendTimeout.NEVER;
		_powerManager.setSuspendTimeout(timeout, false);
	}

	public void goToSleep() {
		try {
			android.os.PowerManager pwm = (android.os.PowerManager) _context.getSystemService(Context.POWER_SERVICE);
			// The method is looked up by reflection with the current uptime as the event time; any
			// failure is logged and not rethrown.
			Method method = pwm.getClass().getMethod("goToSleep", long.class);
			method.invoke(pwm, SystemClock.uptimeMillis());
		} catch (Exception e) { Log.e("Scan2Deploy", "exception", e); }
	}
	public void wakeUp() {
		try {
			android.os.PowerManager pwm = (android.os.PowerManager) _context.getSystemService(Context.POWER_SERVICE);
			// Same reflective pattern as goToSleep, calling wakeUp instead.
			Method method = pwm.getClass().getMethod("wakeUp", long.class);
			method.invoke(pwm, SystemClock.uptimeMillis());
		} catch (Exception e) { Log.e("Scan2Deploy", "exception", e); }
	}

	/**
	 * The screen counts as enabled when input is not locked, so setTouchScreen inverts its
	 * argument.
	 */
	public boolean getTouchScreen() { return !_touchManager.isInputLocked(); }
	public void setTouchScreen(boolean enable) { _touchManager.lockInput(!enable); }

	public void adjust(Date date) {
		// Calendar.getInstance uses the default zone and Date carries none, so the zone applied is
		// the current default zone's ID.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		AlarmManager am = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
		am.setTime(cal.getTimeInMillis());
		am.setTimeZone(cal.getTimeZone().getID());
	}

	public void reboot() { _powerManager.reboot(BootType.RESET); }

	public void blinkLed(DeviceLeds led, int count, int milliseconds) {
		File node = LEDS_TO_SYSFS.get(led);
		// On and off delays are both set to the same value: count 3 with 200 ms gives three cycles
		// of 200 ms on and 200 ms off. The blink node is written last, after its parameters.
		SysFs.set(node, SysFs.LED_DELAY_ON, milliseconds);
		SysFs.set(node, SysFs.LED_DELAY_OFF, milliseconds);
		SysFs.set(node, SysFs.LED_NUMBER_OF_CYCLES, count);
		SysFs.set(node, SysFs.LED_BLINK, 1);
	}
	// this override simplifies usage: "led#count#milliseconds"
	public void blinkLed(String values) {
		String[] args = values.split("#");
		// Input without exactly three '#'-separated fields is ignored. Non-numeric numbers throw
		// NumberFormatException, and an unknown LED name throws IllegalArgumentException from
		// valueOf.
		if (args.length != 3)
			return;

		String id = StringUtils.toConstant(args[0]);
		int count = Integer.parseInt(args[1]);
		int milliseconds = Integer.parseInt(args[2]);

		blinkLed(DeviceLeds.valueOf(id), count, milliseconds);
	}
	public void setLed(DeviceLeds led, boolean on) {
		SysFs.set(LEDS_TO_SYSFS.get(led), SysFs.LED_BRIGHTNESS, on ? SysFs.LED_BRIGHTNESS_MAX : SysFs.LED_BRIGHTNESS_MIN);
	}

	public void vibrate(long milliseconds) { _vibrator.vibrate(milliseconds); }
	public void vibrate(long[] timings) {
		// Vibrator patterns start with a delay and then alternate on and off. Timings [100,50,100]
		// become [0,100,50,100]: start at once, buzz 100 ms, pause 50 ms, buzz 100 ms. The -1
		// means no repeat.
		long[] patterns = new long[timings.length + 1];	// in addition to data, include delay:0
		patterns[0] = 0;
		System.arraycopy(timings, 0, patterns, 1, timings.length);
		_vibrator.vibrate(patterns, -1);
	}
	// timings separated by '|'
	public void vibrate(String strings) {
		// "200|100|200" gives three timings. Long.decode also takes hex and octal, so "0x64" is
		// 100 and "010" is 8. An unparseable entry is logged and stays 0.
		String[] params = strings.split("\\|");
		long[] timings = new long[params.length];
		for (int i = 0; i < params.length; i++)
			try {
				timings[i] = Long.decode(params[i]);
			}
			catch (NumberFormatException e) {
				Log.e("Scan2Deploy", "number format exception", e);
			}
		vibrate(timings);
	}

	private static Map<DeviceFeatures, Boolean> detect(Context context) {
		Map<DeviceFeatures, Boolean> map = new HashMap<>();
		PackageManager pkgManager = context.getPackageManager();

		map.put(DeviceFeatures.BLUETOOTH, pkgManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH));
		map.put(DeviceFeatures.BLUETOOTH_LE, pkgManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));

		map.put(DeviceFeatures.CAMERA, pkgManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY));

		map.put(DeviceFeatures.GPS, pkgManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS));
		map.put(DeviceFeatures.WLAN, pkgManager.hasSystemFeature(PackageManager.FEATURE_WIFI));

		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		map.put(DeviceFeatures.VIBRATOR, vibrator.hasVibrator());

		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// GSENSOR is true only when a default gravity sensor exists.
		Sensor defaultSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
		map.put(DeviceFeatures.GSENSOR, defaultSensor != null);

		final KeyboardManager keyboardMgr = new KeyboardManager();
		// PISTOL is true when any available trigger has id 2.
		map.put(DeviceFeatures.PISTOL, com.belnozo.util.collection.Collections.exists(keyboardMgr.getAvailableTriggers(), new Selector<Trigger>() {
			@Override public boolean select(Trigger item) {
				return item.getId() == 2;
			}
		}));
		return map;
	}
}

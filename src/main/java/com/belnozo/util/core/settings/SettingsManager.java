/*
 * Applies device settings through DevicePolicyManager, acting as the admin component returned by
 * DeviceOwnerReceiver. The setters return status text for the caller to report. That text is built
 * from the arguments, except in setTimeZone, which reports a failure string when the zone is
 * rejected. Global settings, status bar and keyguard calls go through the policy manager, which
 * requires the component to hold the matching admin role. The USB profile is sent as a broadcast
 * and read back from the secure settings. dispose does nothing.
 */
package com.belnozo.util.core.settings;

import android.app.AlarmManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.belnozo.scan2deploy.DeviceOwnerReceiver;
import com.belnozo.scan2deploy.common.JsonHandler;
import com.belnozo.util.core.Disposable;

import java.lang.reflect.Method;
import java.util.List;
import java.util.TimeZone;

public final class SettingsManager implements Disposable {
	/**
	 * setUsbProfile broadcasts only on these three models, matched exactly and case-sensitively.
	 */
	private static final String MODEL_JOYA_A6 = "Joya Touch A6";
	private static final String MODEL_MEMOR_1 = "Memor 1";
	private static final String MODEL_MEMOR_10 = "MEMOR 10";

	/**
	 * Secure setting that getUsbProfile reads back as a UsbProfiles ordinal.
	 */
	private static final String USB_ENABLED = "usb_enabled";

	private final Context _context;
	private final DevicePolicyManager _devicePolicyManager;
	private final ComponentName _admin;

	public SettingsManager(Context context) {
		_context = context;
		_devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		_admin = DeviceOwnerReceiver.getComponentName(context);
	}

	@Override
	public void dispose() {
	}

	public String setAutoTime(boolean enabled) {
		// AUTO_TIME    1=auto      0=manual
		globalSetSetting(Settings.Global.AUTO_TIME, enabled ? "1" : "0");
		return " ✔\uFE0F auto-time: " + (enabled ? "enabled" : "disabled");
	}

	public String setAutoTimeZone(boolean enabled) {
		// AUTO_TIME ZONE   1=auto      0=manual
		globalSetSetting(Settings.Global.AUTO_TIME_ZONE, enabled ? "1" : "0");
		return " ✔\uFE0F auto-time-zone: " + (enabled ? "enabled" : "disabled");
	}

	public String setTimeZone(String timeZone) {
		// Automatic zone is turned off first so a network zone cannot override the manual one.
		// This happens even when the zone is then rejected.
		setAutoTimeZone(false);

		List<String> validZones = JsonHandler.getOptEnumList("settings", "time-zone");
		try {

			Log.d("Scan2Deploy", "Validzones " + validZones.toString());
			// Only zones listed under settings/time-zone are accepted. An unlisted zone makes
			// indexOf return -1 and get(-1) throw, so "❌ time-zone" is returned. For example,
			// "Europe/Rome" is applied only if listed.
			TimeZone tz = TimeZone.getTimeZone(validZones.get(validZones.indexOf(timeZone)));
			AlarmManager am = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
			am.setTimeZone(tz.getID());
		} catch (Exception e) {
			Log.d("Scan2Deploy", "Timezone exception. Not a valid time zone", e);
			return "❌ time-zone";
		}


		return " ✔\uFE0F time-zone: " + timeZone;
	}

	/**
	 * @see android.provider.Settings.Global#ADB_ENABLED 1=enabled 0=disabled
	 */
	public String setDebugBridge(boolean enabled) {
		//	DEBUG BRIDGE ADB    1=enabled      0=disabled
		globalSetSetting("adb_enabled", enabled ? "1" : "0");
		return " ✔\uFE0F debug-bridge: " + (enabled ? "enabled" : "disabled");
	}

	// USB profile, only sent on the supported models
	public void setUsbProfile(Context context, UsbProfiles value) {
		try {
			String deviceModel = Build.MODEL;
			if (deviceModel.equals(MODEL_MEMOR_1) || deviceModel.equals(MODEL_JOYA_A6) ||
					deviceModel.equals(MODEL_MEMOR_10)) {

				Intent intent = new Intent("com.belnozo.extension.selfshopping.configuration.USB_ENABLE");
				// The profile travels as its ordinal: NONE 0, BOTH 1, DATA 2, CHARGE 3. It is sent
				// on the passed context, not the stored one.
				intent.putExtra("value", value.ordinal());

				context.sendBroadcast(intent);
			}
		} catch (Exception e) {
			Log.e("Scan2Deploy", "exception", e);
		}
	}

	public UsbProfiles getUsbProfile() {
		try {
			int value = secureGetInt(USB_ENABLED);
			// -1 means the setting is absent, which maps to BOTH. Otherwise the value indexes the
			// enum, so 2 gives DATA. An out-of-range value throws, is caught, and also gives BOTH.
			if (value != -1)
				return UsbProfiles.values()[value];
			else
				return UsbProfiles.BOTH;
		} catch (Exception e) {
			Log.e("Scan2Deploy", "exception", e);
			return UsbProfiles.BOTH;
		}
	}

	public String setStatusBar(boolean enabled) {
		// Status Bar
		_devicePolicyManager.setStatusBarDisabled(_admin, !enabled);
		return " ✔\uFE0F status-bar: " + ((enabled) ? "enabled" : "disabled");
	}

	public String setLockScreen(boolean enabled) {
		// Lock Screen
		_devicePolicyManager.setKeyguardDisabled(_admin, !enabled);
		return " ✔\uFE0F lock-screen: " + ((enabled) ? "enabled" : "disabled");
	}


	private void globalSetSetting(String setting, String value) {
		_devicePolicyManager.setGlobalSetting(_admin, setting, value);
	}

	private static String getAndroidSetting(ContentResolver contentResolver, String setting, boolean isSecure) {
		// Tries Global, then Secure (only when isSecure), then System; the first non-null value
		// wins, or null if none has it.
		String str;
		str = getGlobalString(contentResolver, setting);
		if (str == null) {
			if (isSecure) {
				str = getSecureString(contentResolver, setting);
			}
			if (str == null) {
				str = getSystemString(contentResolver, setting);
			}
		}
		return str;
	}

	private int secureGetInt(String setting) {
		// -1 is returned when the setting is unset or not an integer.
		return Settings.Secure.getInt(_context.getContentResolver(), setting, -1);
	}

	private boolean setNfcState(boolean state) {
		// getDefaultAdapter returns null on devices without NFC. The resulting exception is
		// caught, and the method returns false, as it does for any reflective failure.
		NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(_context);

		try {
			Class<?> cls = Class.forName(nfcAdapter.getClass().getName());
			Method method = cls.getDeclaredMethod(state ? "enable" : "disable");
			method.setAccessible(true);
			return (boolean) method.invoke(nfcAdapter);
		} catch (Exception e) {
			Log.d("Scan2Deploy", "NfcState() threw exception", e);
		}
		return false;
	}

	private static String getSystemString(ContentResolver contentResolver, String setting) {
		return Settings.System.getString(contentResolver, setting);
	}

	private static String getSecureString(ContentResolver contentResolver, String setting) {
		return Settings.Secure.getString(contentResolver, setting);
	}

	private static String getGlobalString(ContentResolver contentResolver, String setting) {
		return Settings.Global.getString(contentResolver, setting);
	}

}

/*
 * Hardware features whose presence DeviceManager detects and reports as capabilities.
 */
package com.belnozo.util.core.device;

public enum DeviceFeatures {
	BLUETOOTH,
	BLUETOOTH_LE,
	CAMERA,
	GPS,
	VIBRATOR,
	GSENSOR,
	WLAN,
	PISTOL,
}

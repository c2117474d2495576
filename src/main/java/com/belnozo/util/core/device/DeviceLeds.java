/*
 * LEDs that DeviceManager drives, each mapped to its own sysfs node.
 */
package com.belnozo.util.core.device;

public enum DeviceLeds {
	LEFT,
	RIGHT,
	BOTTOM,
	GOOD_READ,
	GREEN_SPOT,
}

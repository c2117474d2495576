package com.belnozo.util.core.settings;

/**
 * Ordinals matter: SettingsManager broadcasts them and maps the stored usb_enabled value back by
 * index.
 */
public enum UsbProfiles {
	NONE,
	BOTH,
	DATA,
	CHARGE
}

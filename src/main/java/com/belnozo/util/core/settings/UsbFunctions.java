package com.belnozo.util.core.settings;

/**
 * USB modes: media transfer, picture transfer, or charging only.
 */
public enum UsbFunctions {
	MTP,
	PTP,
	CHARGING
}

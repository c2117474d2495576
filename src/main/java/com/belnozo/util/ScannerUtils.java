/*
 * Static state for temporarily forcing the barcode decoder into a fixed configuration and later
 * writing the user's values back. setBarcodeManager must be called before the other two methods,
 * or they do nothing. stashScannerSettingsAndEnable reads the QR code, Code 128, keyboard wedge,
 * formatting, multi-scan and visual formatter settings into static fields, writes fixed values,
 * and sets _stashedSettings. restoreScannerSettings writes the saved values back through the same
 * configuration objects and clears the flag, so stash and restore must alternate.
 */
package com.belnozo.util;

import android.util.Log;

import com.belnozo.decode.BarcodeManager;
import com.belnozo.decode.Symbology;
import com.belnozo.decode.VisualFormatter;
import com.belnozo.decode.configuration.Code128;
import com.belnozo.decode.configuration.Formatting;
import com.belnozo.decode.configuration.KeyboardWedge;
import com.belnozo.decode.configuration.MultiScan;
import com.belnozo.decode.configuration.QRCode;
import com.belnozo.decode.configuration.SendCodeID;
import com.belnozo.device.info.SYSTEM;
import com.belnozo.scan2deploy.MainActivity;

public class ScannerUtils {

    /**
     * Decoder shared by stash and restore. While it is null, both methods return early.
     */
    private static BarcodeManager _decoder;
    private static QRCode _qrCode;
    private static boolean _qrCodeEnabled;
    /**
     * Initial range values equal the forced ones written during a stash.
     */
    private static int _qrCodeLength1 = 2;
    private static int _qrCodeLength2 = 9999;
    private static Code128 _code128;
    private static boolean _code128Enabled;
    private static int _code128Length1 = 2;
    private static int _code128Length2 = 99;
    private static KeyboardWedge _keyboardWedge;
    private static boolean _keyboardWedgeEnabled;
    private static Formatting _formatter;
    private static SendCodeID _formSendCodeID = SendCodeID.NONE;
    private static String _formLabelPrefix = "";
    private static String _formLabelSuffix = "\n";
    private static MultiScan _multiScan;
    private static boolean _multiScanEnabled = false;
    private static boolean _visualFormatterEnabled = false;

    /**
     * True between a completed stash and the next restore. It stops a second stash from
     * overwriting the saved originals with the forced values.
     */
    private static boolean _stashedSettings;

    public static void setBarcodeManager(BarcodeManager decoder) {
        _decoder = decoder;
        Log.d("Scan2Deploy", "setBarcodeManager: decoder set");
    }

    public static void stashScannerSettingsAndEnable() {
        // A stash happens only while MainActivity.active is true and no stash is already held.
        if (!MainActivity.active.get() || _stashedSettings)
            return;

        if (_decoder == null) {
            return;
        }

        Log.d("Scan2Deploy", "stashScannerSettingsAndEnable: saving scanner settings and forcing enabled");

        // Restore applies the same support check and null check before touching _qrCode.
        if (_decoder.isSymbologySupported(Symbology.QRCODE)) {
            _qrCode = new QRCode(_decoder);
            // A null enable parameter skips both saving and forcing this symbology.
            if (_qrCode.enable != null) {
                _qrCodeEnabled = _qrCode.enable.get();
                _qrCodeLength1 = _qrCode.Length1.get();
                _qrCodeLength2 = _qrCode.Length2.get();
                _qrCode.enable.set(true);
                _qrCode.Length1.set(2);
                _qrCode.Length2.set(9999);
                // Values set on the configuration object reach the decoder only through store.
                _qrCode.store(_decoder, false);
            }
        }

        _code128 = new Code128(_decoder);
        if (_code128.enable != null) {
            _code128Enabled = _code128.enable.get();
            _code128Length1 = _code128.Length1.get();
            _code128Length2 = _code128.Length2.get();
            _code128.enable.set(true);
            _code128.Length1.set(2);
            _code128.Length2.set(99);
            _code128.store(_decoder, false);
        }

        _keyboardWedge = new KeyboardWedge(_decoder);
        if (_keyboardWedge.enable != null) {
            _keyboardWedgeEnabled = _keyboardWedge.enable.get();
            // Disabled while stashed, and the previous state is kept for restore.
            _keyboardWedge.enable.set(false);
            _keyboardWedge.store(_decoder, false);
        }

        // Each formatting value is read before it is overwritten. The forced values are no code
        // ID, an empty prefix and a "\n" suffix, all applied by one store.
        _formatter = new Formatting(_decoder);
        _formSendCodeID = _formatter.sendCodeId.get();
        _formatter.sendCodeId.set(SendCodeID.NONE);
        _formLabelPrefix = _formatter.labelPrefix.get();
        _formatter.labelPrefix.set("");
        _formLabelSuffix = _formatter.labelSuffix.get();
        _formatter.labelSuffix.set("\n");
        _formatter.store(_decoder, false);

        _multiScan = new MultiScan(_decoder);
        _multiScanEnabled = _multiScan.enable.get();
        _multiScan.enable.set(false);
        _multiScan.store(_decoder, false);

        // The visual formatter is handled only when DEVICE_SDK_VERSION_INT is at least 65560. An
        // exception is logged, and the stash still completes; if the read fails, the saved flag
        // keeps its previous value.
        if (SYSTEM.DEVICE_SDK_VERSION_INT >= 65560) {
            try {
                _visualFormatterEnabled = VisualFormatter.getInstance().isEnabled();
                VisualFormatter.getInstance().setEnable(false);
            }
            catch (Exception e) {
                Log.e("Scan2Deploy", e.getMessage());
            }
        }

        // The flag is set last, so an exception thrown by an earlier step leaves it false.
        _stashedSettings = true;
    }

    public static void restoreScannerSettings() {
        // Unlike stash, restore does not check MainActivity.active; it needs only a prior stash.
        if (!_stashedSettings)
            return;

        if (_decoder == null) {
            return;
        }

        Log.d("Scan2Deploy", "restoreScannerSettings: restoring saved settings");

        if (_decoder.isSymbologySupported(Symbology.QRCODE)) {
            if (_qrCode.enable != null) {
                _qrCode.enable.set(_qrCodeEnabled);
                _qrCode.Length1.set(_qrCodeLength1);
                _qrCode.Length2.set(_qrCodeLength2);
                _qrCode.store(_decoder, false);
            }
        }

        if (_code128.enable != null) {
            _code128.enable.set(_code128Enabled);
            _code128.Length1.set(_code128Length1);
            _code128.Length2.set(_code128Length2);
            _code128.store(_decoder, false);
        }

        if (_keyboardWedge.enable != null) {
            _keyboardWedge.enable.set(_keyboardWedgeEnabled);
            _keyboardWedge.store(_decoder, false);
        }

        _formatter.sendCodeId.set(_formSendCodeID);
        _formatter.labelPrefix.set(_formLabelPrefix);
        _formatter.labelSuffix.set(_formLabelSuffix);
        _formatter.store(_decoder, false);
        // Multi-scan is restored after formatting, mirroring the stash order.
        _multiScan.enable.set(_multiScanEnabled);
        _multiScan.store(_decoder, false);

        if (SYSTEM.DEVICE_SDK_VERSION_INT >= 65560) {
            try {
                VisualFormatter.getInstance().setEnable(_visualFormatterEnabled);
            }
            catch (Exception e) {
                Log.d("Scan2Deploy", e.getMessage());
            }
        }

        // Clearing the flag lets the next stash capture fresh originals.
        _stashedSettings = false;
    }
}

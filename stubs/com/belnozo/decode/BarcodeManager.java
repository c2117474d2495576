// Stand-in for the handheld maker's scanner SDK (not served by any registry): see README.md.
package com.belnozo.decode;

import com.belnozo.device.info.BarcodeScannerType;
import com.belnozo.device.info.SYSTEM;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's barcode reader: keeps the listeners that want its reads, and answers which
 * symbologies its engine decodes (a 1D reader decodes no QR code).
 */
public class BarcodeManager {
    private final List<ReadListener> _readListeners = new CopyOnWriteArrayList<>();
    private final List<StartListener> _startListeners = new CopyOnWriteArrayList<>();

    public boolean isSymbologySupported(Symbology symbology) {
        return symbology != Symbology.QRCODE || SYSTEM.BARCODE_SCANNER_TYPE != BarcodeScannerType.ONE_DIMENSIONAL_READER;
    }

    public void addReadListener(ReadListener listener) {
        _readListeners.add(listener);
    }

    public void removeReadListener(ReadListener listener) {
        _readListeners.remove(listener);
    }

    public void addStartListener(StartListener listener) {
        _startListeners.add(listener);
    }

    public void removeStartListener(StartListener listener) {
        _startListeners.remove(listener);
    }

    public void stopDecode() {
        // nothing decodes here until a read is handed to the listeners
    }
}

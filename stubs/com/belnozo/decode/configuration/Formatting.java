// Stand-in for the handheld maker's scanner SDK (not served by any registry): see README.md.
package com.belnozo.decode.configuration;

import com.belnozo.decode.BarcodeManager;

/**
 * What the reader adds around the text it delivers.
 */
public class Formatting {
    public final Property<SendCodeID> sendCodeId = new Property<>("FORMAT_SEND_CODE_ID", SendCodeID.AIM);
    public final Property<String> labelPrefix = new Property<>("FORMAT_LABEL_PREFIX", "");
    public final Property<String> labelSuffix = new Property<>("FORMAT_LABEL_SUFFIX", "\r");

    public Formatting(BarcodeManager manager) {
    }

    public void store(BarcodeManager manager, boolean persistent) {
        sendCodeId.store();
        labelPrefix.store();
        labelSuffix.store();
    }
}

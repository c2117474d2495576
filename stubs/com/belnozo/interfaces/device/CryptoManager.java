// Stand-in for the handheld's crypto service (part of the device, not served by any registry): see README.md.
package com.belnozo.interfaces.device;

import android.os.IBinder;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * The device's crypto service ("crypto_manager"): decrypts with the stand-in device's own RSA 2048
 * private key, made for it, whose public half the README gives for v3 profiles.
 */
public class CryptoManager extends ICryptoManager.Stub {
    private static final String PRIVATE_KEY = "MIIEvgIBADANBgkqhkiG9w0BAQEFAASCBKgwggSkAgEAAoIBAQDm2C/MIXFo3eBeMbp9lNPyaqLqUg+dMa4CJGYqPsOhW2TN"
            + "1nLtzlh768+gqjeGekfMhskWY+Jpi1Wj7uwiXQNqUc+ATCqQndaQxBLKf8ZoqsCNcr+Qey7fEfo8p82HaE+iEcOcnR/SAZtO"
            + "9GNdimtpabOngHr5EYOcYVYgvfBtf0CVLmLtHh8MgktqSdQE3OXz3QSbulSOtJfjxIS6EOqvD/FZUUopTnoxeSvJb3TEG4xJ"
            + "BEuxcfz2cwY4AQqGw/g3iGNV4Bn2fBW1LQAYs0j5sP5lohvIBAkE1V+fnVf61hzebZDqdnTAY3jttzpYXsiUpQCjMwWKCFUf"
            + "tDLJUI8BAgMBAAECggEAGh3SRodwE7uqcy2wGh4Y3n+2/8iZ8KBave5NSrFAI8S5wlnlNcdXFmoG2vf3ATVbYyXKoUhaqLM1"
            + "VK8msvqP9NrdnXfAhwz8ZfNw5s0O7u+Gilo1lwyAsIcRpwQbChtAiyb0WQcjvvgkkImwpjgPT+VACI7OGtii6bHPczPZ/CEm"
            + "8jlcCrxQU7xp9aBQOS+aHViPSDGPzR6iW494NHUmGx/GuCH+qKb8YOLepYaY94GlhR3Y0JznFFgrQSwQ/3EeFV5xxBH/ZweQ"
            + "J+XVuf4y52ZK8uQKZnUgMlAVoDwb4aF9TmbYf/z2BxQXmCl7LVTEIpNZ3993ZxfP/vK7D2NdYwKBgQD4MzosB1mu9uzwgZ81"
            + "cLMUCcuGkr+mSbWoU2KSN/pfmbAU6c9PA0AmVGB43uQDUGZ+5qUx/QYvINDnXPMc1MsqYvGwC4PS5QDYBvQwCp8/UlwjrqOP"
            + "DZp7ZhwyUIphhLzERL9iBYkpF+NeCem2IXqo1mNVK3sPNn78Baq0ypMxawKBgQDuGVVP8YvG5oylx3WbyDgAC0tju+uk+bq2"
            + "GrzvE0L6LogJ4EzD1Nf2v7kGCxzI2nSbWZbHCAmwaLWf9RgJ/V/vZB2/cYWtJXBtd5nClALHHehOkEo9b+b7+GFO26jf7JmU"
            + "0a2H0vlp+LPNnBrhL0emKXr8ejXE1HPi8QdMpufgQwKBgQDf3w0Ec6jQKUd0c+aQBFRyqZcbjjgxnGCvMG9Dphw+qNhrNK3Z"
            + "/fuZ1xehTqJp3tZkdlPg7/HpBneHiI58ne+XDuIjQW+pBQgq0rLktmAHdJlJUheTS9jgnyylsYHwDhNaEQxzNL0QBMz/oH9e"
            + "2XnS2nWEeBCqmyQU3GOqaOI1ewKBgHAkKGVNu+rDXY0bI45qv81thGWF9deu8zyf3UqxBMO2tMYKCb3Wep0x8aAiDb2f/nnI"
            + "uVYmuAGJX7nmAxt5ZfznZ4dqnW5OiuRUB2x4r9I+iNKv7PeAxAb7FkHA/Ynx8uf/1b56JJS/2VfG5XYYAaQGN3HA0aBR+/7w"
            + "TOLSXbXnAoGBAKmVTs2x6ngwEfy2vXApsd5ycD+16NhxsfoXNSKJ/4/1+dZYAWb8x8Q+/Bwxs7EJvEtlPujo+Qhor549NPvw"
            + "8yDGkXQg0nDTLWRUiS7KFbUVpzbC2XOS7PAMgV7usogKuP9DiuADjlK+aVWVXk/KgCnEJAUvEyYmwg0imS5UIsl+";

    /** Base64 of the RSA/ECB/PKCS1 decryption of the base64 data; null when it can't be decrypted. */
    @Override
    public String decryptWiFiPassword(String base64) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(PRIVATE_KEY, Base64.DEFAULT))));
            return Base64.encodeToString(cipher.doFinal(Base64.decode(base64, Base64.DEFAULT)), Base64.DEFAULT);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}

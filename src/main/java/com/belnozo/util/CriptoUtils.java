/*
 * Byte-level helpers for encoded strings and QR payloads. encode XORs each byte with 42 and decode
 * undoes it after Base64 decoding, so decode(encodeToString(x)) returns x. decryptRSA builds its
 * private key from a string resource that goes through decodeToString and then a second Base64
 * decode. decodeQrData picks between the DecodeState and DecodeStateLegacy decoders by version.
 */
package com.belnozo.util;

import android.content.Context;
import android.util.Base64;

import com.belnozo.scan2deploy.R;
import com.belnozo.scan2deploy.fsm.DecodeState;
import com.belnozo.scan2deploy.fsm.DecodeStateLegacy;
import com.belnozo.scan2deploy.fsm.NullPublisher;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.HashMap;

import javax.crypto.Cipher;

public final class CriptoUtils {

    /**
     * Adds delta to each byte with 8-bit wraparound, so 0x7F plus 1 becomes 0x80 (-128). The input
     * array is not modified.
     */
    public static byte[] rot(byte[] input, int delta) {
        byte[] output = new byte[input.length];
        for(int i = 0; i < input.length; i++) {
            output[i] = (byte) (input[i] + delta);
        }
        return output;
    }

    /**
     * Only the low eight bits of key affect the result, and applying the same key twice restores
     * the input.
     */
    public static byte[] xor(byte[] input, int key) {
        byte[] output = new byte[input.length];
        for(int i = 0; i < input.length; i++) {
            output[i] = (byte) (input[i] ^ key);
        }
        return output;
    }

    public static byte[] encode(byte[] input) {
        return xor(input, 42);
    }

    public static String encodeToString(byte[] input) {
        return Base64.encodeToString(encode(input), Base64.NO_WRAP);
    }

    public static byte[] decode(String input) {
        return xor(Base64.decode(input, Base64.NO_WRAP), 42);
    }

    public static String decodeToString(String input) {
        // Turns the bytes into text with the platform default charset.
        return new String(decode(input));
    }

    /**
     * Any failure while building the key or decrypting is passed to the caller as an exception.
     */
    public static byte[] decryptRSA(Context context, byte[] input) throws Exception {
        byte[] keyByte = Base64.decode(decodeToString(context.getString(R.string.key2)), Base64.DEFAULT);
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyByte);
        PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return cipher.doFinal(input);
    }

    /**
     * Returns a map with "decodedData" and "decodedType". With no type, it tries v3, then v2, then
     * the legacy decoder, and the type names the last one tried, so if all fail it reports "v1"
     * with whatever the legacy decoder returned. "json" passes the data through unchanged, and any
     * other type name gives null for both entries.
     */
    public static HashMap<String, String> decodeQrData(Context context, String data, String type) {
        NullPublisher pub = new NullPublisher();
        String decodedType = null;
        if (type == null) {
            // try v3, then v2, then the legacy format
            String decoded = DecodeState.decode(context, pub, data, 3);
            if (decoded == null) {
                decoded = DecodeState.decode(context, pub, data, 2);
                decodedType = "v2";
            } else
                decodedType = "v3";
            if (decoded != null) {
                data = decoded;
            } else {
                data = DecodeStateLegacy.decode(context, pub, data);
                decodedType = "v1";
            }
        } else {
            switch(type.toLowerCase()) {
                case "v3":
                    data = DecodeState.decode(context, pub, data, 3);
                    decodedType = "v3";
                    break;
                case "v2":
                    data = DecodeState.decode(context, pub, data, 2);
                    decodedType = "v2";
                    break;
                case "v1":
                    data = DecodeStateLegacy.decode(context, pub, data);
                    decodedType = "v1";
                    break;
                case "json":
                    decodedType = "json";
                    break;
                default:
                    data = null;
                    break;
            }
        }
        HashMap<String, String> ret = new HashMap<>();
        ret.put("decodedData", data);
        ret.put("decodedType", decodedType);
        return ret;
    }

}

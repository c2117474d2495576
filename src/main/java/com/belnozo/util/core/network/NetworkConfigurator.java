/*
 * Turns JSON network descriptions into Android Wi-Fi configurations, installs them through
 * WifiManager, and removes or saves network entries on request. configureNetwork reads every
 * setting from one JSON object, decrypts flagged secrets, and hands them to apply, which builds a
 * WifiConfiguration for the security mode, then adds proxy and IP settings before adding and
 * enabling the network. Most system-facing steps first go through wifiReady, which switches Wi-Fi
 * on, waits for it, and checks the location permission. User-facing failures are reported through
 * the Publisher, while lower-level errors are only logged. Setters that the public SDK does not
 * expose (PMF flag, proxy) are reached by reflection.
 */
package com.belnozo.util.core.network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.IpConfiguration;
import android.net.LinkAddress;
import android.net.NetworkInfo;
import android.net.ProxyInfo;
import android.net.StaticIpConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.ArrayMap;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.belnozo.scan2deploy.R;
import com.belnozo.scan2deploy.fsm.Publisher;
import com.belnozo.util.CriptoUtils;
import com.belnozo.util.JsonUtils;
import com.belnozo.util.StopWatch;
import com.belnozo.util.core.Disposable;
import com.belnozo.util.io.FileSystem;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no resources of its own, so dispose does nothing; all state is the four final references
 * set in the constructor.
 */
public class NetworkConfigurator implements Disposable {
    private static final String TAG = "Scan2Deploy";

    // @formatter:off
    private static final String PROXY_BYPASS_REGEX =
            "^$|" + // Empty string is a valid input
            "^[a-zA-Z0-9*]+(\\-[a-zA-Z0-9*]+)*" + // xxx.xxx.xxx...
            "(\\.[a-zA-Z0-9*]+(\\-[a-zA-Z0-9*]+)*)*" + // match all the remaining xxx.xxx.xxx pattern
            "(,[a-zA-Z0-9*]+(\\-[a-zA-Z0-9*]+)*(\\.[a-zA-Z0-9*]+(\\-[a-zA-Z0-9*]+)*)*)*$"; // match the entire expression pattern n times
    // @formatter:on

    private static final int ENABLING_DELAY = 1000;
    /**
     * wifiReady polls the Wi-Fi state at most this many times, sleeping ENABLING_DELAY
     * milliseconds between checks, so it waits roughly 30 seconds at most.
     */
    private static final int ENABLING_RETRIES = 30;

    /**
     * Keys are lowercase; callers lowercase the JSON "eap-method" value before lookup, so "PEAP"
     * and "peap" both resolve.
     */
    private static final Map<String, Integer> EAP_METHODS = new ArrayMap<>();

    static {
        EAP_METHODS.put("none", WifiEnterpriseConfig.Eap.NONE);
        EAP_METHODS.put("peap", WifiEnterpriseConfig.Eap.PEAP);
        EAP_METHODS.put("tls", WifiEnterpriseConfig.Eap.TLS);
        EAP_METHODS.put("ttls", WifiEnterpriseConfig.Eap.TTLS);
        EAP_METHODS.put("pwd", WifiEnterpriseConfig.Eap.PWD);
        EAP_METHODS.put("sim", WifiEnterpriseConfig.Eap.SIM);
        EAP_METHODS.put("aka", WifiEnterpriseConfig.Eap.AKA);
        EAP_METHODS.put("aka-prime", WifiEnterpriseConfig.Eap.AKA_PRIME);
    }

    /**
     * Same lowercase-key lookup as EAP_METHODS, used for the "eap-phase2" value.
     */
    private static final Map<String, Integer> EAP_PHASE2 = new ArrayMap<>();

    static {
        EAP_PHASE2.put("none", WifiEnterpriseConfig.Phase2.NONE);
        EAP_PHASE2.put("pap", WifiEnterpriseConfig.Phase2.PAP);
        EAP_PHASE2.put("mschap", WifiEnterpriseConfig.Phase2.MSCHAP);
        EAP_PHASE2.put("mschapv2", WifiEnterpriseConfig.Phase2.MSCHAPV2);
        EAP_PHASE2.put("gtc", WifiEnterpriseConfig.Phase2.GTC);
    }

    /**
     * Compiled once and shared by every setProxy call; Pattern is safe for concurrent matcher
     * creation.
     */
    private static final Pattern PROXY_BYPASS_PATTERN = Pattern.compile(PROXY_BYPASS_REGEX);

    private final Context _context;
    private final Publisher _publisher;
    /**
     * Obtained from the application context rather than the passed context, so the manager is not
     * tied to an activity's lifetime.
     */
    private final WifiManager _wifiManager;
    private final ConnectivityManager _connectivityManager;


    /**
     * Both system services are fetched once here and reused by every later call.
     */
    public NetworkConfigurator(@NonNull final Context context, @NonNull final Publisher publisher) {
        _context = context;
        _publisher = publisher;
        _wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        _connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }


    /**
     * Reads all settings with optString/optInt/optBoolean, so missing keys become empty strings or
     * the given defaults, e.g. no "mode" gives "open" and no "ip-prefix-length" gives 24. Secrets
     * flagged as encrypted are decoded before apply runs. Returns apply's result, or false with a
     * published message if an IllegalArgumentException escapes.
     */
    public boolean configureNetwork(@NonNull final JSONObject json) {
        try {
            String ssid = json.optString("essid");
            boolean hidden = json.optBoolean("hidden", false);
            String mode = json.optString("mode", "open");

            String modeKey = json.optString("mode-key");
            boolean modeKeyEncrypted = json.optBoolean("mode-key-encrypted", false);

            String eap = json.optString("eap-method", "none");
            String eapPh2 = json.optString("eap-phase2", "none");

            String identity = json.optString("eap-identity");
            String anonymousIdentity = json.optString("eap-anonymous-identity");

            String password = json.optString("eap-password");
            boolean eapPswEncrypted = json.optBoolean("eap-password-encrypted", false);

            String certificate = json.optString("eap-certificate");

            String userCertificate = json.optString("eap-user-certificate");
            String userCertificatePassword = json.optString("eap-user-certificate-password");
            String userCertificateType = json.optString("eap-user-certificate-type", "base64");

            String proxyHost = json.optString("proxy-host");
            int proxyPort = json.optInt("proxy-port", 0);
            // Splits the comma list, trims entries and drops blanks and duplicates, e.g. " a.b ,
            // ,a.b,c " becomes [a.b, c]; an absent key yields an empty list, which disables bypass
            // validation.
            List<String> proxyBypassList = Arrays.asList(splitAndCleanString(json.optString("proxy-bypass-list", ""), ","));

            // An empty "ip-address" later selects DHCP; the DNS defaults only matter when a static
            // address is given.
            String ip = json.optString("ip-address");
            int prefix = json.optInt("ip-prefix-length", 24);
            String gateway = json.optString("ip-gateway");
            String dns1 = json.optString("ip-dns1", "8.8.8.8");
            String dns2 = json.optString("ip-dns2", "8.8.4.4");

            // Tries RSA decryption of the Base64 text first; if that throws for any reason, falls
            // back to LegacyCipher on the same original string, so either format is accepted.
            if (modeKeyEncrypted) {
                // The setting still works, but the user is told it is deprecated each time it is
                // used.
                _publisher.publish(_context.getString(R.string.deprecated_setting) + ": mode-key-encrypted");

                Log.d(TAG, "decrypting mode key");
                try {
                    modeKey = new String(CriptoUtils.decryptRSA(_context, Base64.decode(modeKey, Base64.DEFAULT)), "UTF-8");
                } catch (Exception ex) {
                    Log.d(TAG, "Failed to decrypt mode key. Trying legacy method\n" + ex.getMessage());
                    modeKey = LegacyCipher.decrypt(modeKey);
                }
            }

            // Mirrors the mode-key handling: RSA over Base64 first, LegacyCipher as the fallback
            // when any exception occurs.
            if (eapPswEncrypted) {
                _publisher.publish(_context.getString(R.string.deprecated_setting) + ": eap-password-encrypted");

                Log.d(TAG, "decrypting eap password");
                try {
                    password = new String(CriptoUtils.decryptRSA(_context, Base64.decode(password, Base64.DEFAULT)), "UTF-8");
                } catch (Exception ex) {
                    Log.d(TAG, "Failed to decrypt eap password. Trying legacy method\n" + ex.getMessage());
                    password = LegacyCipher.decrypt(password);
                }
            }

            return apply(ssid, hidden, mode, modeKey, eap, eapPh2, identity, anonymousIdentity, password, certificate, userCertificate, userCertificatePassword, userCertificateType, proxyHost, proxyPort, proxyBypassList, ip, prefix, gateway, dns1, dns2);
        } catch (IllegalArgumentException ex) {
            _publisher.publish("JSON issue configuring network.");
            Log.e(TAG, "illegal argument exception", ex);
            return false;
        }
    }

    /**
     * Builds one WifiConfiguration from the parsed values, chooses the security settings by mode,
     * then applies proxy and IP assignment, makes sure Wi-Fi is usable, and finally adds and
     * enables the network. Every failure path publishes or logs and returns false, so the network
     * is added only when all earlier steps succeeded. Unknown modes are rejected before anything
     * touches the system.
     */
    private boolean apply(@NonNull final String ssid,
                          final boolean hidden,
                          @NonNull final String mode,
                          @Nullable final String modeKey,
                          @NonNull final String eap,
                          @NonNull final String eapPhase2,
                          @NonNull final String identity,
                          @NonNull final String anonymousIdentity,
                          @NonNull final String password,
                          @NonNull final String certificate,
                          @NonNull final String userCertificate,
                          @NonNull final String userCertificatePassword,
                          @NonNull final String userCertificateType,
                          @NonNull final String proxyHost,
                          final int proxyPort,
                          @NonNull final List<String> proxyBypassList,
                          @NonNull final String ip,
                          final int prefix,
                          @NonNull final String gateway,
                          @NonNull final String dns1,
                          @NonNull final String dns2) {
        try {
            WifiConfiguration conf = new WifiConfiguration();
            conf.status = WifiConfiguration.Status.ENABLED;

            // Android expects a plain-text SSID wrapped in double quotes, e.g. MyNet is stored as
            // "MyNet".
            conf.SSID = String.format("\"%s\"", ssid);
            conf.hiddenSSID = hidden;

            WifiEnterpriseConfig enterpriseConfig;
            // The switch uses the lowercased mode, so "WPA2-PSK" and "wpa2-psk" select the same
            // branch.
            switch (mode.toLowerCase()) {
                case "open":
                    conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    break;

                case "wep-40":
                case "wep-104":
                    conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                    conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    // WEP-40 and WEP-104 differ only in the group cipher set here and the expected
                    // hex key length below.
                    conf.allowedGroupCiphers.set(mode.equalsIgnoreCase("wep-40") ? WifiConfiguration.GroupCipher.WEP40 : WifiConfiguration.GroupCipher.WEP104);

                    // A key of exactly 10 (WEP-40) or 26 (WEP-104) characters is passed raw as
                    // hex; any other length is quoted so it is treated as ASCII, e.g. "abcde"
                    // becomes "\"abcde\"".
                    conf.wepKeys[0] =
                            modeKey.length() == (mode.equalsIgnoreCase("wep-40") ? 10 : 26) ?
                                    modeKey : String.format("\"%s\"", modeKey);
                    conf.wepTxKeyIndex = 0;
                    break;

                // WPA and WPA2 personal share one configuration allowing both TKIP and CCMP and
                // both WPA and RSN protocols.
                case "wpa-psk":
                case "wpa2-psk":
                    conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                    conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                    conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

                    // A 64-character key is taken as a raw hex PSK; anything else is quoted as a
                    // passphrase, e.g. secret123 becomes "secret123" with quotes.
                    conf.preSharedKey = (modeKey.length() == 64) ? modeKey : String.format("\"%s\"", modeKey);
                    break;

                case "wpa-eap":
                case "wpa2-eap":
                    enterpriseConfig = new WifiEnterpriseConfig();

                    // EAP method and phase-2 names are resolved through the lowercase maps before
                    // being given to the enterprise config.
                    enterpriseConfig.setEapMethod(EAP_METHODS.get(eap.toLowerCase()));
                    enterpriseConfig.setPhase2Method(EAP_PHASE2.get(eapPhase2.toLowerCase()));

                    // An empty "eap-certificate" means no CA certificate; otherwise the Base64
                    // DER/PEM text is parsed, and a parse failure also yields null.
                    X509Certificate caCertificate = certificate.isEmpty() ? null : parse(certificate);

                    enterpriseConfig.setCaCertificate(caCertificate);

                    // parseClientCertificate fills the map with both "key" and "certificate" on
                    // success and leaves it smaller on failure, so only a complete pair is
                    // installed.
                    Map<String, Object> pkey = parseClientCertificate(userCertificate, userCertificatePassword, userCertificateType);
                    if (pkey.size() == 2) {
                        enterpriseConfig.setClientKeyEntryWithCertificateChain((PrivateKey) pkey.get("key"), (X509Certificate[]) pkey.get("certificate"));
                    }

                    enterpriseConfig.setIdentity(identity);
                    enterpriseConfig.setAnonymousIdentity(anonymousIdentity);
                    enterpriseConfig.setPassword(password);

                    // Both WPA_EAP and IEEE8021X are allowed so the profile accepts WPA-Enterprise
                    // and plain 802.1X key management.
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                    conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                    conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

                    conf.enterpriseConfig = enterpriseConfig;
                    break;

                case "owe":
                    // OWE needs the Q API level and hardware support; either check failing
                    // publishes the same message and aborts.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        _publisher.publish(_context.getString(R.string.owe_not_supported));
                        return false;
                    }

                    if (!_wifiManager.isEnhancedOpenSupported()) {
                        _publisher.publish(_context.getString(R.string.owe_not_supported));
                        return false;
                    }

                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.OWE);
                    // OWE, SAE and Suite-B all set the PMF-required flag, which is reached by
                    // reflection.
                    setRequirePmf(conf);
                    break;

                // WPA3 personal reuses the WPA PSK key rule: 64 characters raw, otherwise quoted.
                case "wpa3-sae":
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        _publisher.publish(_context.getString(R.string.wpa3_personal_not_supported));
                        return false;
                    }

                    if (!_wifiManager.isWpa3SaeSupported()) {
                        _publisher.publish(_context.getString(R.string.wpa3_personal_not_supported));
                        return false;
                    }

                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.SAE);
                    setRequirePmf(conf);

                    conf.preSharedKey = (modeKey.length() == 64) ? modeKey : String.format("\"%s\"", modeKey);
                    break;

                // WPA3 enterprise 192-bit needs the Q API level and Suite-B support before
                // anything is configured.
                case "wpa3-eap-192":
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        _publisher.publish(_context.getString(R.string.wpa3_enterprise_not_supported));
                        return false;
                    }

                    if (!_wifiManager.isWpa3SuiteBSupported()) {
                        _publisher.publish(_context.getString(R.string.wpa3_enterprise_not_supported));
                        return false;
                    }

                    // Suite-B key management and GCMP-256 / BIP-GMAC-256 ciphers are set first;
                    // the remaining enterprise setup below matches the wpa-eap branch.
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.SUITE_B_192);
                    setRequirePmf(conf);

                    conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.GCMP_256);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.GCMP_256);
                    conf.allowedGroupManagementCiphers.set(WifiConfiguration.GroupMgmtCipher.BIP_GMAC_256);

                    enterpriseConfig = new WifiEnterpriseConfig();

                    enterpriseConfig.setEapMethod(EAP_METHODS.get(eap.toLowerCase()));
                    enterpriseConfig.setPhase2Method(EAP_PHASE2.get(eapPhase2.toLowerCase()));

                    caCertificate = certificate.isEmpty() ? null : parse(certificate);
                    enterpriseConfig.setCaCertificate(caCertificate);

                    pkey = parseClientCertificate(userCertificate, userCertificatePassword, userCertificateType);
                    if (pkey.size() == 2) {
                        enterpriseConfig.setClientKeyEntryWithCertificateChain((PrivateKey) pkey.get("key"), (X509Certificate[]) pkey.get("certificate"));
                    }

                    enterpriseConfig.setIdentity(identity);
                    enterpriseConfig.setAnonymousIdentity(anonymousIdentity);
                    enterpriseConfig.setPassword(password);

                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                    conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                    conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

                    conf.enterpriseConfig = enterpriseConfig;
                    break;

                default:
                    _publisher.publish("Unsupported Wi-Fi mode %s", mode.toLowerCase());
                    return false;
            }

            // setProxy returns true when no proxy host or port is given, so only an invalid bypass
            // entry or a reflection failure stops here.
            if (!setProxy(conf, proxyHost, proxyPort, proxyBypassList)) {
                _publisher.publish("Can't set HTTP proxy");
                return false;
            }

            // No IP address means DHCP; any given address requires every static field to pass
            // validation in setStaticIPConfig.
            if (ip == null || ip.length() == 0) {
                conf.setIpAssignment(IpConfiguration.IpAssignment.DHCP);
            } else {
                if (!setStaticIPConfig(conf, ip, prefix, gateway, dns1, dns2)) return false;
            }

            // Checked only after the configuration is fully built, so malformed input is rejected
            // without touching the Wi-Fi state.
            if (!wifiReady()) {
                return false;
            }

            Log.d(TAG, "adding new network: " + ssid);
            // addNetwork returns -1 when the system refuses the configuration; any other value is
            // the id passed to enableNetwork.
            int networkId = _wifiManager.addNetwork(conf);
            if (networkId == -1) {
                _publisher.publish("Can't update/add network");
                return false;
            }

            // Passing true asks the system to prefer this network over the others, and the result
            // of that request is the method's result.
            return _wifiManager.enableNetwork(networkId, true);
        } catch (IllegalArgumentException ex) {
            _publisher.publish("Can't configure Wi-Fi. JSON exception.");
            Log.e(TAG, "illegal argument exception", ex);
            return false;
        }
    }

    /**
     * Sets the boolean PMF flag by reflection because the field is not part of the public SDK; the
     * name is "requirePMF" up to Q and "requirePmf" above it. A missing or inaccessible field is
     * only logged, so the network is still added without the flag.
     */
    private void setRequirePmf(WifiConfiguration conf) {
        String reqPMF = "requirePMF";
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            reqPMF = "requirePmf";
        }

        try {
            Field field = conf.getClass().getField(reqPMF);
            field.set(conf, true);
        } catch (NoSuchFieldException e) {
            Log.e(TAG, "no such field " + reqPMF);
        } catch (IllegalAccessException ex) {
            Log.e(TAG, "illegal access " + reqPMF);
        }
    }


    /**
     * Collects the single "network" object, if present and non-empty, followed by every entry of
     * "additional-networks", preserving that order; an input with neither yields an empty array.
     */
    public JSONArray getAllNetworks(@NonNull final JSONObject json) {
        JSONArray networks = new JSONArray();

        if (JsonUtils.objExistsAndHasContent(json, "network")) {
            networks.put(json.optJSONObject("network"));
        }

        if (JsonUtils.arrayExistsAndHasContent(json, "additional-networks")){
            JSONArray additionalNetworks = json.optJSONArray("additional-networks");
            for (int i = 0; i < additionalNetworks.length(); i++) {
                networks.put(additionalNetworks.optJSONObject(i));
            }
        }

        return networks;
    }

    /**
     * Filters getAllNetworks by exact "availability" match; a network without that key reads as ""
     * and is kept only when the requested availability is "".
     */
    public JSONArray getNetworksByAvailability(@NonNull final JSONObject json,
                                               @NonNull final String availability) {
        JSONArray networks = getAllNetworks(json);
        JSONArray result = new JSONArray();

        for (int i = 0; i < networks.length(); i++) {
            JSONObject network = networks.optJSONObject(i);
            String nwAvailability = network.optString("availability");

            if (nwAvailability.compareTo(availability) == 0) {
                result.put(network);
            }
        }

        return result;
    }


    /**
     * Returns whether Wi-Fi was ready; individual removal failures are logged but do not change
     * the result.
     */
    public boolean removeAllNetworks() {
        boolean result = wifiReady();
        if (result) {
            Map<String, Integer> ssidMap = getSSIDMap();
            for (String ssid : ssidMap.keySet()) {
                // The map holds one id per unquoted SSID, so each name is removed once.
                int networkId = ssidMap.get(ssid);
                boolean removed = removeNetwork(networkId, ssid);
                if (!removed) {
                    Log.d(TAG, "couldn't remove network: " + ssid);
                }
            }
        }
        return result;
    }

    /**
     * Removes every listed network regardless of its availability value.
     */
    public boolean removeNetworks(@NonNull final JSONArray networks) {
        return removeNetworks(networks, null);
    }

    /**
     * Removes each listed network whose SSID is currently configured and, when availability is
     * non-null, whose "availability" equals it exactly. Returns false only when the configured
     * list cannot be read; otherwise true even if some removals failed.
     */
    public boolean removeNetworks(@NonNull final JSONArray networks,
                                  @Nullable final String availability) {
        StringBuilder rmList = new StringBuilder();

        Map<String, Integer> ssidMap = getSSIDMap();
        if (ssidMap == null) {// Wi-Fi not ready or configured networks not available
            return false;
        }

        for (int i = 0; i < networks.length(); i++) {
            JSONObject network = networks.optJSONObject(i);
            String ssid = network.optString("essid");
            String nwAvailability = network.optString("availability");

            // SSIDs not present on the device are skipped silently.
            Integer managedNetId = ssidMap.get(ssid);
            if (managedNetId == null) {// network not found
                continue;
            }
            if (availability == null || availability.compareTo(nwAvailability) == 0) {
                boolean removed = removeNetwork(managedNetId, ssid);
                if (removed) {
                    Log.d(TAG, "network removed: '" + ssid + "'");
                    rmList.append(ssid).append(", ");
                }
            }
        }

        // Drops the trailing ", " before publishing, e.g. "A, B, " becomes "A, B"; nothing is
        // published when no network was removed.
        if (rmList.length() > 1) {
            rmList.setLength(rmList.length() - 2);
            _publisher.publish(_context.getString(R.string.networks_removed) + ": %s", rmList);
        }

        //TODO: better to return always the result of the process or track the not removed networks?
        return true;
    }


    /**
     * Switches Wi-Fi on if needed, then polls the state once per ENABLING_DELAY for up to
     * ENABLING_RETRIES attempts until it reads WIFI_STATE_ENABLED. An interrupt during the wait
     * publishes an error and returns false. The fine location permission must also be granted for
     * true to be returned.
     */
    private boolean wifiReady() {
        // Short-circuits: setWifiEnabled is only called when Wi-Fi is currently off.
        boolean wifiEnabled = _wifiManager.isWifiEnabled() || _wifiManager.setWifiEnabled(true);
        if (!wifiEnabled) {
            _publisher.publish(_context.getString(R.string.network_cant_enable_wifi));
            return false;
        }

        int retry = 0;
        while (retry < ENABLING_RETRIES) {
            Log.d(TAG, "Wi-Fi state is " + _wifiManager.getWifiState());
            if (_wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) break;
            try {
                Thread.sleep(ENABLING_DELAY);
                retry++;
            } catch (InterruptedException ignored) {
                _publisher.publish(_context.getString(R.string.network_cant_enable_wifi));
                return false;
            }
        }

        if (ActivityCompat.checkSelfPermission(_context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "ACCESS_FINE_LOCATION required");
            return false;
        }

        return true;
    }

    /**
     * Maps each configured network's SSID, stripped of its surrounding quotes, to its network id,
     * e.g. "\"Office\"" becomes Office. When two entries share an SSID, the later one's id wins.
     * Returns null when Wi-Fi is not ready or the system hands back no list.
     */
    private Map<String, Integer> getSSIDMap() {
        if (!wifiReady()) {
            return null;
        }

        List<WifiConfiguration> managedNetworks = _wifiManager.getConfiguredNetworks();
        if (managedNetworks == null) {// couldn't accord with Android rules to enable WiFi
            _publisher.publish(_context.getString(R.string.network_cant_enable_wifi));
            return null;
        }

        Map<String, Integer> result = new HashMap<>();
        for (WifiConfiguration network : managedNetworks) {
            result.put(network.SSID.replaceAll("\"$|^\"", ""), network.networkId);
        }
        return result;
    }

    /**
     * Both calls are always made, even if disabling fails, and success needs both to succeed.
     */
    private boolean removeNetwork(int networkId, String ssid) {
        if (!wifiReady()) {
            return false;
        }

        boolean disable = _wifiManager.disableNetwork(networkId);
        boolean remove = _wifiManager.removeNetwork(networkId);
        return disable && remove;
    }


    /**
     * Decodes the Base64 text without line-wrap handling and reads one X.509 certificate from it;
     * bad Base64, bad certificate data or stream errors are logged and give null.
     */
    private static X509Certificate parse(@NonNull final String certificate) {
        try (InputStream in = new ByteArrayInputStream(Base64.decode(certificate, Base64.NO_WRAP))) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return (X509Certificate) cf.generateCertificate(in);
        } catch (IllegalArgumentException ex) {
            Log.e(TAG, "illegal argument exception", ex);
            return null;
        } catch (CertificateException ex) {
            Log.e(TAG, "certificate exception", ex);
            return null;
        } catch (IOException ex) {
            Log.e(TAG, "i/o exception", ex);
            return null;
        }
    }

    /**
     * Returns true with nothing set when the host is empty or the port is not positive. Otherwise
     * every bypass entry must match PROXY_BYPASS_PATTERN, and the static proxy is installed
     * through the reflective setProxy(ProxySettings, ProxyInfo) method, since that enum type is
     * not public SDK.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean setProxy(@NonNull final WifiConfiguration conf,
                                    @NonNull final String host,
                                    final int port,
                                    @NonNull final List<String> bypassList) {
        if (!host.isEmpty() && port > 0) {
            for (String bypass : bypassList) {
                Matcher matcher = PROXY_BYPASS_PATTERN.matcher(bypass);
                if (!matcher.matches()) {
                    return false;
                }
            }

            try {
                Class proxySettingsClass = Class.forName("android.net.IpConfiguration$ProxySettings");
                Method setProxy = conf.getClass().getMethod("setProxy", proxySettingsClass, ProxyInfo.class);

                @SuppressWarnings({"unchecked"})
                final Enum proxySettings = Enum.valueOf(proxySettingsClass, "STATIC");

                setProxy.invoke(conf, proxySettings, ProxyInfo.buildDirectProxy(host, port, bypassList));
                return true;
            } catch (NoSuchMethodException ex) {
                Log.e(TAG, "no such method exception", ex);
            } catch (ReflectiveOperationException ex) {
                Log.e(TAG, "reflective operation exception", ex);
            }

            return false;
        }
        return true;
    }

    private boolean setStaticIPConfig(@NonNull final WifiConfiguration conf,
                                      @NonNull final String ip,
                                      final int prefix,
                                      @NonNull final String gateway,
                                      @NonNull final String dns1,
                                      @NonNull final String dns2) {
        if (ip != null && ip.length() != 0) {
            // Prefix must be an IPv4 length from 1 to 32; 0 or 33 is rejected.
            if (prefix >= 1 && prefix <= 32) {
                if (gateway != null && gateway.length() != 0) {
                    if (dns1 != null && dns1.length() != 0) {
                        if (dns2 != null && dns2.length() != 0) {

                            try {
                                // The assignment mode is switched to STATIC before the addresses
                                // are parsed, so a lookup failure leaves the mode changed on conf,
                                // though apply then discards it.
                                conf.setIpAssignment(IpConfiguration.IpAssignment.STATIC);
                                LinkAddress linkAddress = new LinkAddress(InetAddress.getByName(ip), prefix);
                                StaticIpConfiguration staticIpConfiguration = new StaticIpConfiguration();
                                staticIpConfiguration.ipAddress = linkAddress;
                                staticIpConfiguration.gateway = InetAddress.getByName(gateway);
                                staticIpConfiguration.dnsServers.add(InetAddress.getByName(dns1));
                                staticIpConfiguration.dnsServers.add(InetAddress.getByName(dns2));
                                conf.setStaticIpConfiguration(staticIpConfiguration);
                                return true;
                            } catch (UnknownHostException ex) {
                                Log.e(TAG, ex.getMessage());
                                _publisher.publish("Error setting static IP address settings");
                            }

                        } else {
                            _publisher.publish(_context.getString(R.string.invalid_value) + " dns2: " + dns2);
                        }
                    } else {
                        _publisher.publish(_context.getString(R.string.invalid_value) + " dns1: " + dns1);
                    }
                } else {
                    _publisher.publish(_context.getString(R.string.invalid_value) + " gateway: " + gateway);
                }
            } else {
                _publisher.publish(_context.getString(R.string.invalid_value) + " prefix: " + prefix);
            }
        } else {
            _publisher.publish(_context.getString(R.string.invalid_value) + " static IP address: " + ip);
        }

        return false;
    }

    /**
     * Builds a map with "key" (the private key) and "certificate" (the chain as X509Certificate[])
     * for the given alias. Type "base64" loads a PKCS12 store from the decoded text with the
     * password and uses its first alias; "keystore-alias" takes the text as the alias; any other
     * type leaves the map empty. Every exception is logged and the partly filled map is returned.
     */
    public static Map<String, Object> parseClientCertificate(
            @NonNull final String userCertificate,
            @NonNull final String userCertificatePassword,
            @NonNull final String userCertificateType) {
        Map<String, Object> pkey = new HashMap<>();

        try {

            KeyStore ks = KeyStore.getInstance("PKCS12");
            String alias = null;

            switch (userCertificateType) {
                case "keystore-alias":
                    alias = userCertificate;
                    break;
                case "base64":
                    ks.load(new ByteArrayInputStream(Base64.decode(userCertificate, Base64.NO_WRAP)), userCertificatePassword.toCharArray());
                    alias = ks.aliases().nextElement();
                    break;
            }

            if (alias != null) {
                pkey.put("key", ks.getKey(alias, userCertificatePassword.toCharArray()));
                // The chain comes back as Certificate[], so it is copied into an X509Certificate[]
                // because the enterprise setter takes that array type.
                pkey.put("certificate", Arrays.copyOf(ks.getCertificateChain(alias), ks.getCertificateChain(alias).length, X509Certificate[].class));
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }

        return pkey;
    }

    /**
     * Splits on delim as a regular expression, trims each part, drops empty parts and keeps the
     * first of any duplicates in order.
     */
    String[] splitAndCleanString(@Nullable final String str,
                                 @NonNull final String delim) {
        return Arrays
                .stream(str.split(delim))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .distinct()
                .toArray(String[]::new);
    }


    /**
     * Ensures Wi-Fi is on, then checks once per second whether the active network is connected,
     * returning as soon as it is or when StopWatch reports the timeout elapsed. Any exception,
     * including an interrupt, is logged and ends the wait, so callers cannot tell a connection
     * from a timeout.
     */
    public void waitForConnection(final int timeout) {
        try {
            wifiReady();

            StopWatch sw = new StopWatch();
            while (!sw.elapsed(timeout)) {
                NetworkInfo networkInfo = _connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    Log.d(TAG, "active network is connected");
                    return;
                }
                Thread.sleep(1000);
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }


    /**
     * Writes the main network first, replacing the file, then appends the additional networks from
     * index 1 onward; stops and returns false at the first write that fails.
     */
    public boolean save(File file, JSONObject network, JSONArray additionalNetworks) {
        if (!save(file, network, false)) {
            return false;
        }

        if (additionalNetworks != null && additionalNetworks.length() > 1) {
            for (int i = 1; i < additionalNetworks.length(); i++) {
                if (!save(file, additionalNetworks.optJSONObject(i), true)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Creates the parent directory if needed, then overwrites the file or, in append mode, adds a
     * ",\n" separator followed by the JSON text of a cloned copy of the network. I/O errors are
     * logged and give false.
     */
    public boolean save(File file, JSONObject network, boolean append) {
        FileSystem.ensurePath(file.getParentFile());

        try (PrintWriter writer = new PrintWriter(new FileWriter(file, append))) {
            JSONObject netCopy = JsonUtils.clone(network);

            if (append) {
                writer.append(",\n");
                writer.append(netCopy.toString());
            } else {
                writer.write(netCopy.toString());
            }

            return true;
        } catch (IOException ex) {
            Log.e(TAG, "i/o exception", ex);
        }

        return false;
    }


    @Override
    public void dispose() {
    }
}

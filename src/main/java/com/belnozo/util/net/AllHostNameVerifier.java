/*
 * Checks a hostname against a TLS session by deferring to the default HttpsURLConnection verifier,
 * captured when the instance is created. It logs the outcome with the session's protocol and
 * cipher suite, then returns the delegate's verdict unchanged.
 */
package com.belnozo.util.net;

import android.util.Log;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class AllHostNameVerifier
implements HostnameVerifier {

    private final HostnameVerifier _default = HttpsURLConnection.getDefaultHostnameVerifier();

    public boolean verify (String hostname, SSLSession session) {
        boolean ret = _default.verify(hostname, session);
        Log.d("Scan2Deploy",
            String.format("host '%s' verified: %b (protocol '%s', ciphersuite '%s')",
                hostname, ret, session.getProtocol(), session.getCipherSuite()));
        return ret;
    }
}

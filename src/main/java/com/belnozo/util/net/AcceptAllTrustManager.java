/*
 * Validates TLS certificate chains by passing every check to the platform's default X509 trust
 * manager, which each instance looks up once when it is created. After each check the delegate
 * accepts, it adds a debug log line.
 */
package com.belnozo.util.net;

import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class AcceptAllTrustManager
implements X509TrustManager {

    private final X509TrustManager _default = defaultTrustManager();

    /**
     * Returns the first X509 trust manager the factory yields. A factory failure, or a factory
     * with no X509 manager, ends in IllegalStateException, so constructing the class fails.
     */
    private static X509TrustManager defaultTrustManager () {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null key store makes the factory use the system's default trust store.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) return (X509TrustManager) manager;
            }
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException(exception);
        }
        throw new IllegalStateException("no X509 trust manager available");
    }

    public X509Certificate[] getAcceptedIssuers () {
        Log.d("Scan2Deploy", "providing accepted issuers");
        return _default.getAcceptedIssuers();
    }

    public void checkClientTrusted (X509Certificate[] chain, String authType)
    throws CertificateException {
        // The delegate throws CertificateException when it rejects a chain, so the log line is
        // reached only for accepted chains.
        _default.checkClientTrusted(chain, authType);
        Log.d("Scan2Deploy",
            String.format("client is trusted w/ %d certificate(s) for '%s' authentication",
                chain.length, authType));
    }

    public void checkServerTrusted (X509Certificate[] chain, String authType)
    throws CertificateException {
        _default.checkServerTrusted(chain, authType);
        Log.d("Scan2Deploy",
            String.format("server is trusted w/ %d certificate(s) for '%s' authentication",
                chain.length, authType));
    }
}

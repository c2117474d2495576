/*
 * Runs a single HTTP or HTTPS request and packs what happened into a Result. doIt opens the
 * connection through openConnection, which may route it through a proxy taken from system
 * properties, and may replace the TLS socket factory. It then applies the method, timeouts and
 * headers, connects, and streams the request body from a Feeder and the response body into an
 * Eater. onValidate decides between SUCCESS and FAILURE, a socket timeout gives TIMEOUT, and other
 * caught exceptions leave FAILURE. The three shorter doIt overloads pass null for whichever of
 * feeder and eater they lack.
 */
package com.belnozo.util.http;

import android.util.Log;

import com.belnozo.util.Result;
import com.belnozo.util.Result.Outcomes;
import com.belnozo.util.StopWatch;
import com.belnozo.util.io.IO.Eater;
import com.belnozo.util.io.IO.Feeder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class HttpClient {

    private static final String PROPERTY_HTTP_PROXY_HOST = "http.proxyHost";
    private static final String PROPERTY_HTTP_PROXY_PORT = "http.proxyPort";
    private static final String DEFAULT_PROTOCOL = "SSL";
    private static final boolean DEFAULT_DETECT_PROXY = true;
    private static final boolean DEFAULT_OVERRIDE_SECURITY = true;

    /**
     * Holds only "Connection: close", which asks the server to close the socket after one
     * response. doIt never merges it in by itself, so callers must pass it, or a copy with more
     * entries, as httpHeaders.
     */
    public static final Map<String, String> DEFAULT_HEADERS = new HashMap<>();
    static {
        DEFAULT_HEADERS.put("Connection","close");
    }

    private final boolean _detectProxy;
    private final boolean _overrideSecurity;
    private final String _secureProtocol;


    public HttpClient() {
        this(DEFAULT_DETECT_PROXY, DEFAULT_OVERRIDE_SECURITY, DEFAULT_PROTOCOL);
    }

    public HttpClient(boolean detectProxy, boolean overrideSecurity, String secureProtocol) {
        _detectProxy = detectProxy;
        _overrideSecurity = overrideSecurity;
        _secureProtocol = secureProtocol;
    }


    /**
     * httpHeaders must not be null, since the full overload iterates it; pass an empty map to send
     * no extra headers.
     */
    public Result doIt(final String httpMethod, final String httpUrl, final Map<String, String> httpHeaders, final int timeout) {
        return doIt(httpMethod, httpUrl, httpHeaders, null, null, timeout);
    }

    public Result doIt(final String httpMethod, final String httpUrl, final Map<String, String> httpHeaders, final Feeder feeder, final int timeout) {
        return doIt(httpMethod, httpUrl, httpHeaders, feeder, null, timeout);
    }

    public Result doIt(final String httpMethod, final String httpUrl, final Map<String, String> httpHeaders, final Eater eater, final int timeout) {
        return doIt(httpMethod, httpUrl, httpHeaders, null, eater, timeout);
    }

    public Result doIt(final String httpMethod, final String httpUrl, final Map<String, String> httpHeaders, final Feeder feeder, final Eater eater, final int timeout) {

        HttpURLConnection httpConnection = null;

        // These start as failure and -1 so that an exception at any step still yields a Result;
        // fields the request never reached stay at -1 or null.
        Outcomes outcome = Outcomes.FAILURE;
        Map<String, List<String>> httpReceiveHeaders = null;
        int httpStatusCode = -1;
        int httpContentLength = -1;

        int httpSendOctets = -1;
        int httpReceiveOctets = -1;

        final StopWatch sw = new StopWatch();

        try {

            Log.d("Scan2Deploy", String.format("connecting to '%s'", httpUrl));

            URL url = new URL(httpUrl);
            httpConnection = (HttpURLConnection)openConnection(url, _detectProxy);

            // Uses a fresh context of the configured protocol, initialised with the default key
            // and trust managers, in place of the connection's own socket factory; plain HTTP URLs
            // skip this.
            if (_overrideSecurity && httpConnection instanceof HttpsURLConnection) {

                SSLContext context = SSLContext.getInstance(_secureProtocol);
                HttpsURLConnection httpsConnection = (HttpsURLConnection) httpConnection;
                context.init(null, null, new SecureRandom());

                httpsConnection.setSSLSocketFactory(context.getSocketFactory());

            }

            // Output, caching, timeouts, method and headers can only be set before connect(), so
            // all of them come first. The same timeout, in milliseconds, bounds both connecting
            // and each read.
            httpConnection.setDoOutput(feeder != null);
            httpConnection.setUseCaches(false);
            httpConnection.setConnectTimeout(timeout);
            httpConnection.setReadTimeout(timeout);
            httpConnection.setRequestMethod(httpMethod);

            for (Map.Entry<String, String> httpHeader : httpHeaders.entrySet()) {
                httpConnection.setRequestProperty(httpHeader.getKey(), httpHeader.getValue());
            }

            httpConnection.connect();

            if (feeder != null) {

                try (OutputStream os = httpConnection.getOutputStream()) {

                    httpSendOctets = feeder.doOutput(os);

                    Log.d("Scan2Deploy", String.format("sent %d byte(s)", httpSendOctets));

                }

            }

            // The status code and headers are recorded before the body is read. For example, a 404
            // is stored even though getInputStream then throws an IOException, which still leaves
            // the outcome at FAILURE.
            httpStatusCode = httpConnection.getResponseCode();
            httpContentLength = httpConnection.getContentLength();

            httpReceiveHeaders = httpConnection.getHeaderFields();

            Log.d("Scan2Deploy", String.format("status code is %d", httpStatusCode));
            Log.d("Scan2Deploy", String.format("content-type is '%s'", httpConnection.getContentType()));
            Log.d("Scan2Deploy", String.format("content-length is %d byte(s)", httpContentLength));

            if (eater != null) {

                try (InputStream is = httpConnection.getInputStream()) {

                    // The announced length is passed to the eater and is -1 when the server gives
                    // none.
                    httpReceiveOctets = eater.doInput(is, httpContentLength);

                    Log.d("Scan2Deploy", String.format("received %d byte(s)", httpReceiveOctets));

                }

            }

            outcome = onValidate(httpStatusCode, httpContentLength, httpReceiveOctets) ? Outcomes.SUCCESS : Outcomes.FAILURE;

        } catch (GeneralSecurityException gse) {

            Log.e("Scan2Deploy", "general security exception", gse);

        } catch (SocketTimeoutException ste) {

            Log.e("Scan2Deploy", "socket timeout exception", ste);

            outcome = Outcomes.TIMEOUT;

        } catch (IOException ioe) {

            Log.e("Scan2Deploy", "i/o exception", ioe);

        } finally {

            // Disconnecting in finally releases the connection on success and on every caught
            // exception alike.
            if (httpConnection != null) {

                httpConnection.disconnect();

            }

        }

        // The elapsed time covers the whole exchange, including disconnect.
        long httpMilliseconds = sw.ticks();

        Log.d("Scan2Deploy", String.format("completed w/ '%s' in %dms", outcome, httpMilliseconds));

        return new Result(outcome, httpStatusCode, httpReceiveHeaders, httpContentLength, httpSendOctets, httpReceiveOctets, httpMilliseconds);

    }


    /**
     * Uses a proxy only when detectProxy is set and both http.proxyHost and http.proxyPort are
     * non-empty. The port string goes through Integer.parseInt, so it must be a decimal number,
     * such as "8080". In every other case the URL opens with the platform default.
     */
    public static URLConnection openConnection(URL httpUrl, boolean detectProxy) throws IOException {

        Proxy httpProxy = null;
        String proxyHost;
        String proxyPort;

        if (detectProxy) {

            proxyHost = System.getProperty(PROPERTY_HTTP_PROXY_HOST, "");
            proxyPort = System.getProperty(PROPERTY_HTTP_PROXY_PORT, "");

            if (!proxyHost.isEmpty() && !proxyPort.isEmpty()) {

                httpProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort)));

                Log.d("Scan2Deploy", String.format("using proxy '%s'", httpProxy.toString()));

            }

        }

        return httpProxy != null ? httpUrl.openConnection(httpProxy) : httpUrl.openConnection();

    }

    /**
     * Subclasses can override this to judge other responses. As written, only an exact 200 counts,
     * so a 204 or 201 becomes FAILURE.
     */
    protected boolean onValidate(int httpStatusCode, int httpContentLength, int httpReceivedOctets) {

        return httpStatusCode == 200;

    }

}

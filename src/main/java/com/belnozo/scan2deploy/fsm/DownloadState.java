/*
 * Fetches the deployment archive described by the "deployment" settings into a working file over
 * FTP-family or HTTP transports, then hands off to InflateState. The constructor reads scheme,
 * host, port, credentials, host key, path, timeout and working-archive path through JsonHandler,
 * and loads the optional "cache" object that maps URIs to local file paths. update() builds the
 * URI, checks it with java.net.URL unless the scheme is sftp or ftps, and on a cache hit copies
 * the cached file instead of fetching. Otherwise it streams the response into the working archive,
 * publishing percentage progress, and returns ErrorState on any failure or abort.
 */
package com.belnozo.scan2deploy.fsm;

import android.content.Context;
import android.util.ArrayMap;
import android.util.Log;

import com.belnozo.scan2deploy.R;
import com.belnozo.scan2deploy.common.JsonHandler;
import com.belnozo.util.Result;
import com.belnozo.util.StringUtils;
import com.belnozo.util.ftp.FtpClient;
import com.belnozo.util.http.HttpClient;
import com.belnozo.util.io.FileSystem;
import com.belnozo.util.io.IO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Download state.
 */
public class DownloadState
    extends NullState
{
    /**
     * HTTP client.
     */
    private final HttpClient _httpClient = new HttpClient() {
        @Override
        protected boolean onValidate(int code, int contentLength, int bytesRead) {
            // A response counts as valid only if the parent check passes and the bytes read equal
            // the reported content length, so a short or overlong transfer is rejected.
            return super.onValidate(code, contentLength, bytesRead)
                && (bytesRead == contentLength);
        }
    };
    /**
     * (s)FTP client.
     */
    private final FtpClient _ftpClient = new FtpClient() {
        @Override
        protected boolean onValidate(String uri, int code, int contentLength, int bytesRead) {
            // Same rule as the HTTP client: the byte count read must match the reported content
            // length.
            return super.onValidate(uri, code, contentLength, bytesRead)
                && (bytesRead == contentLength);
        }
    };
    /**
     * Response cache, so we don't continually download the same content.
     */
    private Map<String, String> _cache = new ArrayMap<>();

    /**
     * Original payload.
     */
    private final JSONObject _json;
    /**
     * Protocol scheme.
     */
    private String _scheme;
    /**
     * Host name.
     */
    private String _host;
    /**
     * Port number.
     */
    private int _port;
    /**
     * FTP username, if applicable.
     */
    private String _ftpUsername;
    /**
     * FTP password, if applicable.
     */
    private String _ftpPassword;
    /**
     * SFTP host key type, if applicable.
     */
    private String _sftpHostKeyType;
    /**
     * SFTP host key, if applicable.
     */
    private String _sftpHostKey;
    /**
     * File path and query parameters.
     */
    private String _path;
    /**
     * Fetch timeout.
     */
    private int _fetchTimeout;
    /**
     * Output file.
     */
    private File _workingArchive;


    /**
     * Constructor.
     *
     * @param context Application context.
     * @param publisher Publisher pointer.
     * @param json JSON payload.
     */
    public DownloadState(Context context, Publisher publisher, JSONObject json) {
        super(context, publisher);
        _json = json;

        // Make note of what we have to do and where we have to it

        _scheme = JsonHandler.getOptString("deployment", "scheme");
        _host = JsonHandler.getOptString("deployment", "host");
        _port = JsonHandler.getOptInt("deployment", "port");
        _ftpUsername = JsonHandler.getOptString("deployment", "ftp-username");
        _ftpPassword = JsonHandler.getOptString("deployment", "ftp-password");
        _sftpHostKeyType = JsonHandler.getOptString("deployment", "sftp-host-key-type");
        _sftpHostKey = JsonHandler.getOptString("deployment", "sftp-host-key");
        _path = JsonHandler.getOptString("deployment", "path");
        _fetchTimeout = JsonHandler.getOptInt("deployment", "fetch-timeout");
        _workingArchive = new File(JsonHandler.getOptString("deployment", "working-archive"));

        // Fill in cache if we have any

        JSONObject subs = _json.optJSONObject("cache");

        // The cache is optional; each key of the "cache" object is a URI, and its value is a local
        // file path looked up by update().
        if (subs != null) {
            JSONArray array = subs.names();

            // JSONObject.names() returns null for an empty object, hence the null guard in the
            // loop condition.
            for (int i = 0; array != null && i < array.length(); ++i) {
                String key = array.optString(i);
                if (key != null) {
                    String value = subs.optString(key);
                    _cache.put(key, value);
                    Log.d("Scan2Deploy", "stored cached entry " + key + " with value " + value);
                }
            }
        }
    }


    @Override
    public void enter() {
        _publisher.show(getAbortText());
        _publisher.publish(getContext().getString(R.string.fetching_resource));
    }


    @Override
    public State update() {
        State state = super.update();
        if (state != null) {
            return state;
        }

        boolean fetched = false;
        // This string is also the cache key, so a cached entry only matches when its key equals
        // the assembled URI exactly.
        String uri = StringUtils.toUri(_scheme, _host, _port, _path);

        // Validate URI (java.net.URL knows neither sftp nor ftps)

        if (!_scheme.equals("sftp") && !_scheme.equals("ftps")) {
            // Other schemes must parse as java.net.URL; plain ftp, http and https all do.
            if (!isValidUri(uri)) {
                _publisher.publish("\r" + getContext().getString(R.string.uri_invalid));
                return new ErrorState(getContext(), _publisher, _json, getFailedText());
            }
        }

        // Use cached response if we have it

        if (_cache.containsKey(uri)) {
            _publisher.publish(getContext().getString(R.string.restoring_cached_archive), uri);
            File cached = new File(_cache.get(uri));
            // Copies between the cached file and the working archive; the boolean result drives
            // both the outcome message and the next state.
            boolean result = FileSystem.copy(_workingArchive, cached);
            _publisher.publish("\r" + getContext().getString(R.string.archive_restore_outcome),
                    result
                    ? getContext().getString(R.string.complete)
                    : getContext().getString(R.string.failed));

            // A cache hit never touches the network, and a failed copy goes to ErrorState rather
            // than falling back to a fresh download.
            return result
                ? new InflateState(getContext(), _publisher, _json)
                : new ErrorState(getContext(), _publisher, _json, getFailedText());
        }

        // Make sure we can write the response

        if (!FileSystem.ensurePath(_workingArchive.getParentFile())) {
            // Without the parent directory the output stream cannot be opened, so the state fails
            // before any network access.
            _publisher.publish(getContext().getString(R.string.cant_create_path) + " " + _workingArchive.getParentFile());
            return new ErrorState(getContext(), _publisher, _json, getFailedText());
        }

        // Get the response

        try (OutputStream outputStream = FileSystem.getFileOutputStream(_workingArchive)) {

            // The Eater is passed to whichever client runs; it receives the response stream with
            // its expected length and copies it into the working archive.
            IO.Eater eater = new IO.Eater() {
                @Override
                public int doInput(InputStream s, int length) throws IOException {
                    return IO.copy(outputStream, s, new IO.Callback() {
                        // Starts at -1, so the first progress call always publishes, even at 0%.
                        private int _percentage = -1;

                        @Override
                        public void copying(byte[] buffer, int count) {
                        }

                        @Override
                        public boolean progress(int count) {
                            // Share of the expected length copied so far; e.g. 2500 of 10000 bytes
                            // gives (2500/10000)*100 = 25. A message is published only when this
                            // whole number changes.
                            int percentage = (int) (((float) count / length) * 100);
                            if (_percentage != percentage) {
                                _publisher.publish("\r" + getContext().getString(R.string.fetching_resource_progress), _percentage = percentage);
                            }
                            // Returns false once the inherited _isAborted flag is set; the same
                            // flag picks the aborted message further down.
                            return !_isAborted;
                        }
                    });
                }
            };

            // Any scheme containing "ftp" (ftp, ftps, sftp) goes to the FTP client with
            // credentials and host key; all others use an HTTP GET with default headers. Both use
            // the payload's fetch timeout.
            Result response = _scheme.contains("ftp")
                ? _ftpClient.doIt(uri, _ftpUsername, _ftpPassword, _sftpHostKeyType, _sftpHostKey, eater, _fetchTimeout)
                : _httpClient.doIt("GET", uri, HttpClient.DEFAULT_HEADERS, eater, _fetchTimeout);

            // Only a successful Result sets fetched; the published statistics come from its byte
            // count and ticks.
            if (response.isSuccessful()) {
                fetched = true;

                _publisher.publish("\r" + getContext().getString(R.string.fetched_bytes_and_time),
                        StringUtils.formatBytes(response.getBytesRead()),
                        StringUtils.formatTicks(response.getTicks(), 2),
                        StringUtils.formatRate(response.getBytesRead(), response.getTicks()));

            }

        } catch (IOException e) {
            // An I/O error, including one raised while opening or closing the working archive,
            // leaves fetched false and is reported below.
            Log.e("Scan2Deploy", "i/o exception", e);
        }

        // The abort flag only chooses the message; aborted and failed fetches both end in
        // ErrorState.
        if (!fetched) {
            _publisher.publish("\r" + getContext().getString(R.string.fetching_outcome),
                    _isAborted
                            ? getContext().getString(R.string.aborted)
                            : getContext().getString(R.string.failed));

            return new ErrorState(getContext(), _publisher, _json, getFailedText());
        }

        return new InflateState(getContext(), _publisher, _json);
    }


    /**
     * Validates a URI.
     *
     * @param uri URI.
     *
     * @return true if successful.
     */
    private static boolean isValidUri(String uri) {
        try {
            // Only constructing the URL checks the syntax and that the protocol has a handler; no
            // connection is made.
            new URL(uri);
            return true;

        } catch (MalformedURLException e) {
            Log.e("Scan2Deploy", "malformed url exception", e);
            return false;
        }
    }
}

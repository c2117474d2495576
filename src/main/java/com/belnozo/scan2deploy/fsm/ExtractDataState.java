/*
 * Turns an archive already unpacked under the local target path into a deployment profile.
 * update() searches that tree for profile.json, decodes the QR payload stored in its metadata and
 * rewrites the result with processInitialJson. It moves on to SelfUpdateState when the app must
 * update itself first, otherwise to ValidateState. A missing file, empty content, undecodable
 * payload or JSON error ends in ErrorState with no profile. processInitialJson forces internal
 * storage and points the profile at the local archive, and the public processFinalJson strips
 * staging networks and marks the rest after-staging.
 */
package com.belnozo.scan2deploy.fsm;

import android.content.Context;
import android.util.Log;

import com.belnozo.scan2deploy.S2dService;
import com.belnozo.scan2deploy.common.Constants;
import com.belnozo.scan2deploy.common.Defaults;
import com.belnozo.scan2deploy.common.JsonHandler;
import com.belnozo.scan2deploy.common.SelfUpdateAppData;
import com.belnozo.util.CriptoUtils;
import com.belnozo.util.StringUtils;
import com.belnozo.util.io.FileSystem;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtractDataState extends NullState {
    /**
     * Path written into deployment.working-archive of the processed profile.
     */
    private final File _localArchive;
    private final SelfUpdateAppData _selfUpdateAppData;

    public ExtractDataState(Context context, Publisher publisher, File localArchive) {
        super(context, publisher);

        _localArchive = localArchive;
        _selfUpdateAppData = new SelfUpdateAppData(_context);
    }

    @Override
    public State update() {
        // A non-null state from NullState.update() takes precedence over extraction.
        State state = super.update();
        if (state != null)
            return state;

        // Search for profile.json in the local disk archive
        String profilePath = findProfilePath(Constants.Files.LOCAL_TARGET_PATH);
        // findProfilePath signals "not found" with an empty string.
        if (profilePath.isEmpty()) {
            Log.d("Scan2Deploy", "ExtractDataState: unable to locate profile.json within " + Constants.Files.LOCAL_TARGET_PATH.getAbsolutePath());
            return new ErrorState(_context, _publisher, null, getFailedText());
        } else {
            File initialJson = new File(profilePath, "profile.json");
            String profileContent = FileSystem.readFile(initialJson, "UTF-8");
            if (profileContent == null || profileContent.isEmpty())
                return new ErrorState(_context, _publisher, null, getFailedText());

            try {
                JSONObject profileFile = new JSONObject(profileContent);
                JSONObject metadata = profileFile.getJSONObject("metadata");
                String profileQr = StringUtils.sanitize(metadata.optString("profile-qr"));
                // The decoder's result is read through its decodedData entry; a null entry means
                // the QR data could not be decoded.
                String decodedData = (String) CriptoUtils.decodeQrData(_context, profileQr, null).get("decodedData");
                if (decodedData == null)
                    return new ErrorState(_context, _publisher, null, getFailedText());

                // processInitialJson returns null on a JSON error, and the null check below keeps
                // that value away from updateScan2Deploy.
                JSONObject json = processInitialJson(new JSONObject(decodedData));

                if (json != null && SelfUpdateState.updateScan2Deploy(json, _publisher, _context)) {
                    // Schema and profile are loaded into JsonHandler before the self-update path,
                    // since states such as FinalizeState read their settings from JsonHandler
                    // rather than from the object passed to them.
                    JsonHandler.loadSchema(_context, json);
                    JsonHandler.loadJson(json);
                    return new SelfUpdateState(_context, _publisher, json);
                }

                return new ValidateState(_context, _publisher, json);

            } catch (JSONException excp) {
                Log.e("Scan2Deploy", "Error handling JSON data" + excp.getMessage());
                return new ErrorState(_context, _publisher, null, getFailedText());
            }
        }
    }

    /**
     * Depth-first search that returns the directory holding the first profile.json found, in
     * listFiles order, or an empty string. A regular file recurses once and returns empty because
     * it fails the isDirectory check, and a null listing from an unreadable directory is skipped.
     */
    private String findProfilePath(File path){
        if (FileSystem.exists(path) && path.isDirectory()) {
            File[] files = path.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.getName().equals("profile.json")) {
                        return path.getAbsolutePath();
                    }
                    String targetPath = findProfilePath(file);
                    if (!targetPath.isEmpty()) {
                        return targetPath;
                    }
                }
            }
        }
        return "";

    }

    private JSONObject processInitialJson(JSONObject json) {
        try {
            // Round-trips through a string so the edits below don't touch the caller's object.
            JSONObject jsonCopy = new JSONObject(json.toString());

            boolean skipUncompress = false;
            JSONObject global = jsonCopy.optJSONObject("global");
            if (global != null) {
                // On enterprise installs, backup-to-enterprise is forced off and a factory-reset
                // or enterprise-reset action becomes none, so finalizing this profile never
                // triggers those resets.
                if (S2dService.isEnterprise) {
                    global.put("backup-to-enterprise", false);
                    String action = global.optString("action", "");
                    if (action.equalsIgnoreCase("factory-reset") || action.equalsIgnoreCase("enterprise-reset")) {
                        global.put("action", "none");
                    }
                }
                String path = global.optString("target-path", Defaults.Global.TARGET_PATH);

                // When the profile targets the local target path itself, its content is already
                // there, so inflation is skipped; otherwise that directory is emptied, after
                // profile.json has already been read from it.
                if (path.equals(Constants.Files.LOCAL_TARGET_PATH.getPath()))
                    skipUncompress = true;
            }

            if (!jsonCopy.has("deployment")) {
                jsonCopy.put("deployment", new JSONObject());
            }

            JSONObject deployment = jsonCopy.optJSONObject("deployment");
            deployment.put("storage-type", "internal-storage");
            if (skipUncompress)
                deployment.put("skip-inflation", true);
            else {
                File root = new File(Constants.Files.LOCAL_TARGET_PATH.getPath());
                FileSystem.deleteAll(root.listFiles());
            }

            deployment.put("working-archive", _localArchive.getPath());

            // When a self-update is pending, network processing is deferred: the post-process flag
            // is stored and the copy is returned without processFinalJson.
            if (SelfUpdateState.updateScan2Deploy(jsonCopy, _publisher, _context)) {
                _selfUpdateAppData.setPostProcessJson(true);
                return jsonCopy;
            }
            else
                return processFinalJson(jsonCopy);

        } catch (JSONException e) {
            Log.e("Scan2Deploy", "json exception " + e);
            return null;
        }
    }

    private static boolean isStagingNetwork(JSONObject config) {
        return config != null
                && config.optString("availability").equals("staging");
    }

    /**
     * Applies the post-staging network rules to a copy. A top-level network with availability
     * staging is dropped and any other gets after-staging, and additional-networks entries are
     * filtered the same way. Example: [{essid A, staging}, {essid B, always}] becomes [{essid B,
     * after-staging}]. Returns null on a JSON error.
     */
    public static JSONObject processFinalJson(JSONObject json) {
        try {
            JSONObject jsonCopy = new JSONObject(json.toString());

            JSONObject network = jsonCopy.optJSONObject("network");
            if (network != null) {
                if (isStagingNetwork(network))
                    jsonCopy.remove("network");
                else
                    network.put("availability", "after-staging");
            }

            JSONArray addNetworks = jsonCopy.optJSONArray("additional-networks");
            if (addNetworks != null) {
                for (int i=0; i<addNetworks.length(); i++) {
                    JSONObject item = addNetworks.optJSONObject(i);
                    if (isStagingNetwork(item)) {
                        addNetworks.remove(i);
                        // the next element has shifted into index i
                        i--;
                    }
                    else
                        item.put("availability", "after-staging");
                }
            }

            return jsonCopy;
        } catch (JSONException e) {
            Log.e("Scan2Deploy", "json exception " + e);
            return null;
        }
    }
}

/*
 * Unpacks a deployment archive into a target directory as one step of the state machine. The
 * constructor takes the archive, target path, purge flag and skip flag either from a manually
 * chosen archive or from the global JSON configuration. enter() publishes the start and builds the
 * inflater, whose progress callback reports percentages and carries the shared abort flag.
 * update() resolves the archive, checks that it exists, prepares the target, tries untar and then
 * unzip, and picks the next state; any failure leads to ErrorState.
 */
package com.belnozo.scan2deploy.fsm;

import android.content.Context;
import android.util.Log;

import com.belnozo.scan2deploy.R;
import com.belnozo.scan2deploy.common.AppPreferences;
import com.belnozo.scan2deploy.common.Constants;
import com.belnozo.scan2deploy.common.Defaults;
import com.belnozo.scan2deploy.common.JsonHandler;
import com.belnozo.scan2deploy.common.SelfUpdateAppData;
import com.belnozo.util.data.ZipInflater;
import com.belnozo.util.io.FileSystem;

import java.io.File;

import org.json.JSONObject;

/**
 * Checks that the working archive exists (optionally on the removable sd card) and inflates it into the
 * target path, trying untar first and unzip afterwards. On failure goes to ErrorState.
 */
public class InflateState extends NullState {
    /**
     * Created in enter(), so update() relies on enter() having run first.
     */
    private ZipInflater _inflater;
    private final JSONObject _json;
    /**
     * Archive selected manually; null when the archive comes from the json description
     */
    private File _localArchive;
    private File _targetPath;
    private File _workingArchive;
    private boolean _purgeTargetPath;
    private boolean _skipInflation;
    private final SelfUpdateAppData _selfUpdateAppData;
    private String _storageType;

    public InflateState(Context context, Publisher publisher, JSONObject json) {
        this(context, publisher, json, null);
    }

    public InflateState(Context context, Publisher publisher, JSONObject json, File localArchive) {
        super(context, publisher);

        // A non-null local archive overrides every JSON setting: a fixed local target, purge on,
        // inflation never skipped, and no storage lookup because "None" never matches
        // "removable-sdcard".
        _localArchive = localArchive;
        _json = json;

        _selfUpdateAppData = new SelfUpdateAppData(context);


        if (_localArchive != null){
            _targetPath = Constants.Files.LOCAL_TARGET_PATH;
            _purgeTargetPath = true;

            _workingArchive = _localArchive;

            _skipInflation = false;
            _storageType = "None";
        }
        else {
            // These values are read through JsonHandler, not from the json argument passed to this
            // constructor.
            _targetPath = new File(JsonHandler.getOptString(
                    "global",
                    "target-path",
                    Defaults.Global.TARGET_PATH));
            _purgeTargetPath = JsonHandler.getOptBool(
                    "global",
                    "purge-target-path");

            _workingArchive = new File(JsonHandler.getOptString(
                    "deployment",
                    "working-archive"));
            _skipInflation = JsonHandler.getOptBool(
                    "deployment",
                    "skip-inflation");
            _storageType = JsonHandler.getOptString(
                    "deployment",
                    "storage-type");
        }
    }

    @Override
    public void enter() {
        _publisher.show(getAbortText());
        _publisher.publish(getContext().getString(R.string.inflating_archive));

        _inflater = new ZipInflater() {
            @Override
            protected boolean processed(String message, int processed, int total) {
                // Reports progress as a percentage, e.g. 50 of 200 entries gives 25.0. Returning
                // false once the shared abort flag is set is how an abort reaches the running
                // inflation.
                _publisher.publish("\r" +
                        getContext().getString(R.string.inflating_archive_percent),
                    (float)processed / (float)total * 100.0f);
                return !_isAborted;
            }
        };
    }

    @Override
    public State update() {
        State state = super.update();

        if(state != null)
            return state;

        // The archive is only replaced when a matching file exists on the second storage volume;
        // otherwise the configured path stays and is checked next.
        if (_storageType.equals("removable-sdcard")) {
            getPathFromRemovableSdcard ();
        }

        if (!FileSystem.exists(_workingArchive)) {
            _publisher.publish(getContext().getString(R.string.archive_not_found), _workingArchive);
            return new ErrorState(getContext(), _publisher, _json, getFailedText());
        }

        if (_skipInflation) {
            _publisher.publish("\r" + getContext().getString(R.string.inflation_skipped));
        }
        else {
            // Purging deletes the entries listed inside the target, not the directory itself.
            if (FileSystem.exists(_targetPath) && _purgeTargetPath) {
                _publisher.publish(getContext().getString(R.string.purging_target_path));
                FileSystem.deleteAll(_targetPath.listFiles());
            }

            // Recorded after any purge, so it tells whether the directory has to be created here.
            boolean isExisted = FileSystem.exists(_targetPath);
            if (!isExisted && !FileSystem.ensurePath(_targetPath)) {
                _publisher.publish(getContext().getString(R.string.cant_create_path) + " " + _targetPath);
                return new ErrorState(getContext(), _publisher, _json, getFailedText());
            }

            boolean isSuccessful = false;

            // Both branches untar the same archive into the same target. The enterprise preference
            // flag only decides whether the context is passed to the inflater.
            boolean isStagerDeployment = new AppPreferences(_context, AppPreferences.File.ENTERPRISE).getBoolean(AppPreferences.Enterprise.IS_STAGER_DEPLOYMENT, false);
            if (isStagerDeployment)
            {
                isSuccessful = _inflater.unTar(_workingArchive, _targetPath, null);
            }
            else
            {
                isSuccessful = _inflater.unTar(_workingArchive, _targetPath, getContext());
            }

            if (!isSuccessful) {
                Log.i("Scan2Deploy", "Couldn't untar. Trying unzip.");
                // Unzip is tried only after untar reports failure, so a zip archive always goes
                // through a failed untar first.
                isSuccessful = _inflater.unZip(_workingArchive, _targetPath);
            }

            if (!isSuccessful) {
                // On failure the whole target path is deleted when this state made or purged it,
                // never when it holds files the purge setting keeps. The outcome reads "aborted"
                // when the failure came from an abort through the progress callback.
                if (!isExisted || _purgeTargetPath)
                    FileSystem.delete(_targetPath);
                _publisher.publish(getContext().
                    getString(R.string.archive_inflating_outcome),
                        (_isAborted ? getContext().getString(R.string.aborted) :
                            getContext().getString(R.string.failed)));
                return new ErrorState(getContext(), _publisher, _json, getFailedText());
            }

            _publisher.publish(getContext().getString(R.string.archive_inflated));
        }

        // A manually chosen archive always continues to ExtractDataState with that archive,
        // whatever the JSON holds.
        if(_localArchive != null)
            return new ExtractDataState(_context, _publisher, _workingArchive);

		// Blobs are deserialized only while no self-update is in progress, a flag that
		// SelfUpdateState sets after it accepts an update; otherwise ApplyState follows.
		if(_json.has("blobs") && !_selfUpdateAppData.getSelfUpdateInProgress()) {    //check if blobs key exists
            return new DeserializeState(getContext(), _publisher, _json);
        } else {
            return new ApplyState(getContext(), _publisher, _json);
        }
    }

    /**
     * Uses the second entry from getExternalFilesDirs, which Android lists after primary storage,
     * and returns early with fewer than two entries. Splitting its absolute path on slashes leaves
     * an empty first element, so elements 1 and 2 are the first two path segments. The first
     * becomes the parent, and the second, joined with the configured archive path, becomes the
     * child.
     */
    private void getPathFromRemovableSdcard () {
        File[] directories = getContext().getExternalFilesDirs(null);
        if ( directories == null || directories.length < 2)
        {
            return;
        }
        String delims = "[/]"; // split string using forward slash
        String [] absFilePath = directories[1].getAbsolutePath().split(delims);
        File target = new File(absFilePath[1], absFilePath[2] + _workingArchive);
        if (FileSystem.exists(target)) {
            _workingArchive = target;
        }
    }
}

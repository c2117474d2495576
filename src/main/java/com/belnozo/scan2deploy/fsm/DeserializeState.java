/*
 * Writes files carried inside the parsed JSON payload to storage before the deployment continues.
 * The constructor reads the "blobs" array, skips entries whose "file" or "content" is empty, and
 * Base64-decodes each content into a Blob paired with its target File. update() then writes the
 * Blobs in payload order, creating parent directories first, and moves on to ApplyState with the
 * same JSON. The first write failure stops the loop and returns ErrorState, so files written
 * before it stay on disk.
 */
package com.belnozo.scan2deploy.fsm;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.belnozo.scan2deploy.R;
import com.belnozo.util.io.FileSystem;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Deserialize state.
 */
public class DeserializeState
    extends NullState {
    /**
     * Original JSON payload.
     */
    private final JSONObject _json;
    /**
     * Blob entries.
     */
    private List<Blob> _blobs = new ArrayList<>();


    /**
     * Constructor.
     *
     * @param context   Application context.
     * @param publisher Publisher pointer.
     * @param json      JSON payload.
     */
    public DeserializeState(Context context, Publisher publisher, JSONObject json) {
        super(context, publisher);
        _json = json;

        // Create blob entries

        JSONArray array = json.optJSONArray("blobs");
        // A missing or non-array "blobs" key leaves the list empty, so update() goes straight to
        // ApplyState.
        if (array != null) {
            for (int i = 0; i < array.length(); ++i) {
                JSONObject obj = array.optJSONObject(i);

                // optString yields an empty string when the key is absent, so the emptiness test
                // also covers missing keys.
                String file = obj.optString("file");
                if (file.isEmpty()) {
                    Log.w("Scan2Deploy", "blob entry " + i + " w/ empty file, skipping");
                    continue;
                }

                String content = obj.optString("content");
                if (content.isEmpty()) {
                    Log.w("Scan2Deploy", "blob entry " + i + " w/ empty content, skipping");
                    continue;
                }

                // Content is decoded with Base64.NO_WRAP; an invalid string makes Base64.decode
                // throw IllegalArgumentException during construction.
                _blobs.add(new Blob(
                    new File(file),
                    Base64.decode(content, Base64.NO_WRAP)
                ));
            }
        }
    }


    @Override
    public void enter() {
        _publisher.show(getAbortText());
        _publisher.publish(getContext().getString(R.string.deserializing_data));
    }


    @Override
    public State update() {
        State state = super.update();
        if (state != null) {
            return state;
        }

        for (Blob blob : _blobs) {
            File file = blob.getFile();
            byte[] bytes = blob.getContent();

            // Make sure path exists!

            FileSystem.ensurePath(file.getParentFile());

            // Write out the data

            _publisher.publish(getContext().getString(R.string.writing_file_bytes),
                file.getAbsolutePath(),
                bytes.length);

            // try-with-resources closes the stream whether or not the write succeeds.
            try (OutputStream outputStream = FileSystem.getFileOutputStream(file)) {
                outputStream.write(bytes);

            } catch (IOException e) {
                Log.e("Scan2Deploy", "i/o exception", e);
                _publisher.publish("\r" + getContext().getString(R.string.error_writing),
                    file.getAbsolutePath());
                // Returns on the first failing blob, so later blobs are not attempted.
                return new ErrorState(getContext(), _publisher, _json, getFailedText());
            }
        }

        // Reached only when every blob was written, or when there were none.
        return new ApplyState(getContext(), _publisher, _json);
    }


    /**
     * Blob entry.
     */
    private static class Blob {
        /**
         * Output file.
         */
        private final File _file;
        /**
         * Content data.
         */
        private final byte[] _content;


        /**
         * Constructor.
         *
         * @param file    Output file.
         * @param content Content data.
         */
        public Blob(File file, byte[] content) {
            _file = file;
            _content = content;
        }


        /**
         * Gets the output file.
         *
         * @return {@link File}.
         */
        public File getFile() {
            return _file;
        }

        /**
         * Gets the content data.
         *
         * @return Byte array.
         */
        public byte[] getContent() {
            // Returns the stored array itself, not a copy.
            return _content;
        }
    }
}

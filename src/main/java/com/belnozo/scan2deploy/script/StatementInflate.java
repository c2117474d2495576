/*
 * Extracts a zip archive into a folder, with both paths taken from the two script arguments.
 * Progress reaches the observer as the fraction of entries handled, and unZip's boolean is the
 * statement outcome.
 */
package com.belnozo.scan2deploy.script;

import android.content.Context;

import com.belnozo.scan2deploy.fsm.Publisher;
import com.belnozo.util.data.ZipInflater;

import java.io.File;
import java.util.Map;

public class StatementInflate extends Statement {
    private File _archive;
    private File _folder;

    public StatementInflate(Context context, boolean ignoreOutcome, Map<String, String> defaults, Publisher publisher) {
        super(StatementTypes.INFLATE, context, 2, ignoreOutcome, defaults, publisher);
    }

    @Override
    public boolean execute(StatementObserver observer) {
        return new ZipInflater() {
            @Override
            protected boolean processed(String file, int entry, int entries) {
                // Casting to float avoids integer division. For example, entry 5 of 20 publishes
                // 0.25, where integer division would give 0.
                observer.publishProgress((float)entry / entries);
                return true;
            }
        }.unZip(_archive, _folder);
    }

    @Override
    public boolean parse(String[] args) {
        // The paths are used as given. toString prints their absolute forms.
        _archive = new File(args[0]);
        _folder = new File(args[1]);
        return true;
    }

    @Override
    public String toString() {
        return getType().name() + " " + _archive.getAbsolutePath() + " " + _folder.getAbsolutePath();
    }
}

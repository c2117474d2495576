// Stand-in for libaums (USB mass storage; not served by any registry): see README.md.
package com.github.mjdev.libaums.fs;

import java.io.File;
import java.io.IOException;

/**
 * A file or folder on the stick.
 */
public class UsbFile {
    final File _file;

    UsbFile(File file) {
        _file = file;
    }

    /**
     * Finds a path below this folder; a leading '/' is the folder itself. Null when it is not there.
     */
    public UsbFile search(String path) throws IOException {
        File found = new File(_file, path.replaceFirst("^/+", ""));
        return found.exists() ? new UsbFile(found) : null;
    }
}

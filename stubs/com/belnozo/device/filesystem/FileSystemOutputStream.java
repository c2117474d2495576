// Stand-in for the handheld maker's device SDK (not served by any registry): see README.md.
package com.belnozo.device.filesystem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a file as the super user.
 */
public class FileSystemOutputStream extends FileOutputStream {
    public FileSystemOutputStream(File file) throws IOException {
        super(file);
    }
}

// Stand-in for the handheld maker's device SDK (not served by any registry): see README.md.
package com.belnozo.device.filesystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a file as the super user.
 */
public class FileSystemInputStream extends FileInputStream {
    public FileSystemInputStream(File file) throws IOException {
        super(file);
    }
}

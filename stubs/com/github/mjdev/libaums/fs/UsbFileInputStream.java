// Stand-in for libaums (USB mass storage; not served by any registry): see README.md.
package com.github.mjdev.libaums.fs;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Reads a file of the stick.
 */
public class UsbFileInputStream extends FileInputStream {
    public UsbFileInputStream(UsbFile file) throws FileNotFoundException {
        super(file._file);
    }
}

// Stand-in for libaums (USB mass storage; not served by any registry): see README.md.
package com.github.mjdev.libaums.fs;

import java.io.File;

/**
 * The stick's file system, rooted at the folder that stands for it, read in 32 KiB clusters.
 */
public class FileSystem {
    private static final int CHUNK_SIZE = 32768;

    private final File _root;

    public FileSystem(File root) {
        _root = root;
    }

    public UsbFile getRootDirectory() {
        return new UsbFile(_root);
    }

    public int getChunkSize() {
        return CHUNK_SIZE;
    }
}

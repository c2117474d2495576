// Stand-in for libaums (USB mass storage; not served by any registry): see README.md.
package com.github.mjdev.libaums.partition;

import com.github.mjdev.libaums.fs.FileSystem;

/**
 * A partition of the stick, holding one file system.
 */
public class Partition {
    private final FileSystem _fileSystem;

    public Partition(FileSystem fileSystem) {
        _fileSystem = fileSystem;
    }

    public FileSystem getFileSystem() {
        return _fileSystem;
    }
}

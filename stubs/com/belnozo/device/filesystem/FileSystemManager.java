// Stand-in for the handheld maker's device SDK (not served by any registry): see README.md.
package com.belnozo.device.filesystem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The device's super-user file service, always available here, doing its work with java.io.
 */
public class FileSystemManager {
    public static boolean isAvailable() {
        return true;
    }

    /**
     * Creates the folder and its parents, writable by all or by its owner only.
     */
    public boolean ensure(File folder, boolean ownerOnly) {
        return folder.isDirectory() || (folder.mkdirs() && folder.setWritable(true, ownerOnly));
    }

    public boolean copy(File dst, File src) {
        try {
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean remove(File file) {
        return file.delete();
    }

    public boolean exists(File file) {
        return file.exists();
    }

    public boolean setReadable(File file, boolean readable, boolean ownerOnly) {
        return file.setReadable(readable, ownerOnly);
    }

    public boolean setExecutable(File file, boolean executable, boolean ownerOnly) {
        return file.setExecutable(executable, ownerOnly);
    }
}

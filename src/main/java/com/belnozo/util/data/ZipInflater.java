/*
 * Detects, extracts and builds ZIP and TAR archives with Apache Commons Compress, reading and
 * writing files through FileSystem. unZip and unTar first check a fixed byte signature, then hand
 * off to a shared extractor. That extractor counts the entries in one pass, re-reads the archive,
 * writes each entry under the output directory and calls the overridable processed() hook after
 * each one. When a Context is given, the comma-separated list of written files is stored in the
 * cleanup preferences, even if extraction stops part way. makeZip and makeTar walk a directory
 * tree and write each regular file as an entry named by its path relative to that directory.
 */
package com.belnozo.util.data;

import android.content.Context;
import android.util.Log;

import com.belnozo.scan2deploy.common.AppPreferences;
import com.belnozo.util.io.FileSystem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.utils.IOUtils;

public abstract class ZipInflater {

    // protected member(s)
    protected boolean processed(String fileName, int current, int total) {
        // Called after every extracted entry with its name, its 1-based position and the total
        // count; the default lets extraction go on, and a subclass can return false to stop it.
        return true;
    }

    /**
     * Reads count bytes starting at offset and turns them into a signed big-endian number through
     * BigInteger; an IOException leaves the result at 0, which matches none of the signatures the
     * callers check.
     */
    private long readArchiveSignature(File archiveFile, int offset, int count) {
        long signature = 0;
        byte[] buffer = new byte[count];
        try (InputStream is = FileSystem.getFileInputStream(archiveFile)) {
            if(offset > 0) {
                //noinspection ResultOfMethodCallIgnored
                is.skip(offset);
            }
            //noinspection ResultOfMethodCallIgnored
            is.read(buffer);

            // For the bytes 0x50 0x4B 0x03 0x04 this gives 0x504B0304.
            signature = new BigInteger(buffer).longValue();
        } catch (IOException ex) {
            // ignore exception silently
        }

        return signature;
    }

    // public methods
    public boolean isZipFile(File zipFile) {
        long signature = readArchiveSignature(zipFile, 0, 4);
        Log.d("Scan2Deploy", "zip file signature = " + signature);
        // Only these three values count as ZIP; an unreadable file yields 0 and so false.
        return (signature == 0x504B0304 ||
                signature == 0x504B0506 ||
                signature == 0x504B0708);
    }

    public boolean isTarFile(File tarFile) {
        // The TAR check reads eight bytes starting 257 bytes into the file rather than at its
        // start, and accepts two values.
        long signature = readArchiveSignature(tarFile, 257, 8);
        Log.d("Scan2Deploy", "tar file signature = " + signature);
        return (signature == 0x7573746172003030L || signature == 0x7573746172202000L);
    }

    public boolean unZip(File inputFile, File outputPath) {
        return unZip(inputFile, outputPath, null);
    }

    /**
     * Returns false without touching outputPath when the signature check fails; with a null
     * context, no cleanup list is saved.
     */
    public boolean unZip(File inputFile, File outputPath, Context context) {
        boolean result = false;

        if (isZipFile(inputFile)) {
            Log.v("Scan2Deploy", "unZip(): " + inputFile.getAbsolutePath() + " to dir: " + outputPath.getAbsolutePath());
            result = extractArchive(inputFile, outputPath, context, ArchiveStreamFactory.ZIP);
        }

        return result;
    }

    public boolean unTar(File inputFile, File outputPath) {
        return unTar(inputFile, outputPath, null);
    }

    public boolean unTar(File inputFile, File outputPath, Context context) {
        boolean result = false;

        // Same flow as unZip, but gated on the TAR signature.
        if (isTarFile(inputFile)) {
            Log.v("Scan2Deploy", "unTar(): " + inputFile.getAbsolutePath() + " to dir: " + outputPath.getAbsolutePath());
            result = extractArchive(inputFile, outputPath, context, ArchiveStreamFactory.TAR);

        }

        return result;
    }

    private boolean extractArchive(File inputFile, File outputPath, Context context, String archiveType) {

        // Collects the absolute paths of written regular files, comma-separated; directories are
        // never added.
        StringBuilder inflatedFiles = new StringBuilder();
        try (InputStream archiveInputStream = FileSystem.getFileInputStream(inputFile)) {
            // Nested so that an ArchiveException from the factory is caught here while the outer
            // try still closes the file stream.
            try (ArchiveInputStream archiveStream = new ArchiveStreamFactory().createArchiveInputStream(archiveType, archiveInputStream)) {
                // A first pass counts the entries, so that each one is reported to processed() as
                // "current of total".
                int total = countEntries(inputFile, archiveType);
                int current = 0;
                // loop over files inside archive
                ArchiveEntry archiveEntry;
                while ((archiveEntry = archiveStream.getNextEntry()) != null) {

                    // getName() may hold subdirectories or ".." parts, which the canonical check
                    // below resolves.
                    File outputFile = new File(outputPath, archiveEntry.getName());

                    // reject entries that would be written outside of the output directory
                    String outputRoot = outputPath.getCanonicalPath();
                    String outputFilePath = outputFile.getCanonicalPath();
                    // With outputPath /data/out, the entry "../x" resolves to /data/x and is
                    // rejected; the added separator also stops /data/outside from passing as a
                    // prefix of /data/out. The whole extraction then fails, and files already
                    // written stay in place.
                    if (!outputFilePath.equals(outputRoot) && !outputFilePath.startsWith(outputRoot + File.separator)) {
                        Log.e("Scan2Deploy", "Archive entry outside of output directory: " + archiveEntry.getName());
                        return false;
                    }

                    if (!archiveEntry.isDirectory()) {

                        Log.v("Scan2Deploy", "Creating output file: " + outputFile.getAbsolutePath());

                        // attempt to recursively create intermediate directories if not already created
                        if (!FileSystem.exists(outputFile.getParentFile())) {
                            Log.v("Scan2Deploy", "extractArchive(): Attempting to create missing directories");
                            if (!FileSystem.ensurePath(outputFile.getParentFile())) {
                                Log.e("Scan2Deploy", "Couldn't create intermediate directories for " + outputFile.getAbsolutePath());
                                return false;
                            }
                        }

                        try (OutputStream outputFileStream = FileSystem.getFileOutputStream(outputFile)) { //NOSONAR
                            // Copies only the current entry's bytes, because the archive stream
                            // ends each read at the entry boundary.
                            IOUtils.copy(archiveStream, outputFileStream, 16384);
                        }

                        // Puts a comma before every path after the first, e.g.
                        // "/d/a.txt,/d/b.txt".
                        if (inflatedFiles.length() != 0) {
                            inflatedFiles.append(",");
                        }
                        inflatedFiles.append(outputFile.getAbsolutePath());

                    } else {
                        Log.v("Scan2Deploy", "extractArchive(): Attempting to write output directory: " + outputFile.getAbsolutePath());
                        // Directory entries are created even when empty; an existing directory is
                        // left as it is.
                        if (!FileSystem.exists(outputFile)) {
                            Log.v("Scan2Deploy", "extractArchive(): Attempting to create output directory: " + outputFile.getAbsolutePath());
                            if (!FileSystem.ensurePath(outputFile)) {
                                Log.e("Scan2Deploy", "Couldn't create directory " + outputFile.getAbsolutePath());
                                return false;
                            }
                        }
                    }

                    // A false answer stops the extraction, as a failure.
                    if (!processed(archiveEntry.getName(), ++current, total)) {
                        Log.w("Scan2Deploy", "extraction stopped at " + archiveEntry.getName());
                        return false;
                    }
                }
            } catch (ArchiveException ex) {
                Log.e("Scan2Deploy", "ArchiveException, " + ex.getMessage());
                return false;
            }
        } catch (FileNotFoundException ex) {
            Log.e("Scan2Deploy", "FileNotFoundException. inputFile " + inputFile.getAbsolutePath());
            return false;
        } catch (IOException ex) {
            Log.e("Scan2Deploy", "IOException, " + ex.getMessage());
            return false;
        } finally {
            // Runs on every exit, including early false returns and exceptions, so files written
            // before a failure are still recorded.
            if (inflatedFiles.length() != 0 && context != null) {

                AppPreferences cleanupPrefs = new AppPreferences(context, AppPreferences.File.CLEANUP);
                cleanupPrefs.put(AppPreferences.Cleanup.INFLATED_FILES_KEY, inflatedFiles.toString());
            }
        }

        return true;
    }

    /**
     * Opens its own stream on the file, so the main extraction stream still starts at the first
     * entry; exceptions pass to the handlers in extractArchive.
     */
    private int countEntries(File inputFile, String archiveType) throws IOException, ArchiveException {
        int count = 0;
        try (InputStream in = FileSystem.getFileInputStream(inputFile);
             ArchiveInputStream archiveStream = new ArchiveStreamFactory().createArchiveInputStream(archiveType, in)) {
            while (archiveStream.getNextEntry() != null) {
                count++;
            }
        }
        return count;
    }

    public boolean makeZip(File packingDir, File outputFile) {
        Log.v("Scan2Deploy", "makeZip: Attempting to archive '" + packingDir.getAbsolutePath() + "' to '" + outputFile.getAbsolutePath() + "'");
        return makeArchive(ArchiveStreamFactory.ZIP, packingDir, outputFile);
    }

    public boolean makeTar(File packingDir, File outputFile) {
        Log.v("Scan2Deploy", "makeTar: Attempting to archive '" + packingDir.getAbsolutePath() + "' to '" + outputFile.getAbsolutePath() + "'");
        return makeArchive(ArchiveStreamFactory.TAR, packingDir, outputFile);
    }

    private boolean makeArchive(String archiveType, File packingDir, File outputFile) {
        // Returns false before creating anything if the source is not an existing directory or the
        // target is null.
        if (packingDir == null || !packingDir.isDirectory() || outputFile == null) {
            Log.e("Scan2Deploy", "received invalid input/output target");
            return false;
        }

        // An existing archive is deleted first; otherwise the parent directory is created, and the
        // result of that step is not checked.
        if (FileSystem.exists(outputFile)) {
            Log.d("Scan2Deploy", "output archive already exists, deleting...");
            FileSystem.delete(outputFile);
        } else {
            FileSystem.ensurePath(outputFile.getParentFile());
        }

        try (OutputStream outputFileStream = FileSystem.getFileOutputStream(outputFile)) { //NOSONAR
            try (ArchiveOutputStream archiveStream = new ArchiveStreamFactory().createArchiveOutputStream(archiveType, outputFileStream)) {

                // add all files / folders inside directory to archive
                File[] filesToArchive = packingDir.listFiles();
                // listFiles() returns null on an I/O error, which leaves an archive with no
                // entries.
                if (filesToArchive != null) {

                    for (File file : filesToArchive) {
                        addFileToArchive(archiveStream, file, file.getName());
                    }
                }

                // package archive
                archiveStream.finish();
            }
        } catch (FileNotFoundException | ArchiveException ex) {
            Log.e("Scan2Deploy", "Couldn't create archive: " + ex.getMessage());
            return false;
        } catch (IOException ex) {
            // Only an IOException while writing removes the partial archive; the other failures
            // leave outputFile as it is.
            FileSystem.delete(outputFile);
            Log.e("Scan2Deploy", "Error writing archive, " + ex.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Recurses depth-first, so packingDir/a/b.txt becomes the entry "a/b.txt", joined with the
     * platform separator; directories add no entries of their own, so empty ones are dropped.
     */
    private void addFileToArchive(ArchiveOutputStream archiveStream, File file, String entryName) throws IOException {
        if (file.isDirectory()) {
            File[] filesToArchive = file.listFiles();
            if (filesToArchive != null) {
                for (File f : filesToArchive) {
                    addFileToArchive(archiveStream, f, entryName + File.separator + f.getName());
                }
            }
        } else {
            ArchiveEntry entry = archiveStream.createArchiveEntry(file, entryName);
            archiveStream.putArchiveEntry(entry);

            try (InputStream inputStream = FileSystem.getFileInputStream(file)) {
                IOUtils.copy(inputStream, archiveStream);
            } finally {
                // Sits in finally so the entry is closed even when the copy fails, before the
                // IOException reaches makeArchive.
                archiveStream.closeArchiveEntry();
            }
        }
    }
}

package com.belnozo.util.io;

import android.os.Environment;
import android.util.Log;

import com.belnozo.device.filesystem.FileSystemInputStream;
import com.belnozo.device.filesystem.FileSystemManager;
import com.belnozo.device.filesystem.FileSystemOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Provides support for file-system related operations
 *
 */
@SuppressWarnings("deprecation")
public final class FileSystem
{
  /** the default i/o buffer size **/
  public static final int BUFFER_SIZE             = 8192;

  // windows path constants
  /** the windows file separator **/
  private static final String  WINDOWS_SEPARATOR    = "\\";
  /** the windows path for storage **/
  private static final String  STORAGE_PATH         = "%STORAGE-PATH%/";
  /** the windows path for the internal flash drive **/
  private static final String  FLASHDISK_PATH       = "/FlashDisk/";
  /** the windows path for temporary files **/
  private static final String  TEMPORARY_PATH       = "/Temp/";
  /** the enterprise folder **/
  private static final String  ENTERPRISE_PATH      = "/enterprise/s2d/";
  /** the default local download folder **/
  private static final String LOCAL_DOWNLOAD_PATH   = "/sdcard/Download";

  /** the date/time format used to create temporary file name **/
  private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault());
  
  /** the base folder used to store content including public/temporary/private  **/
  private static final String  BASE_FOLDER          = "shopevolution";
  
  /** the temporary folder used to temporary files **/
  private static final String  TEMPORARY_FOLDER     = BASE_FOLDER + File.separatorChar + "temp";
  
  // install map of physical paths
  private static final Map<String, String> FOLDERS = new HashMap<String, String>();
  /**
   * Maps each Windows-style prefix to an absolute Android folder under external storage. This
   * block must stay after the FOLDERS declaration, since static initializers run in textual order.
   */
  static
  {
    // install path mapping, the Windows path is translated to Android path
    FOLDERS.put(STORAGE_PATH, getAbsolutePath(BASE_FOLDER) + File.separator);
    // FlashDisk paths resolve to the same base folder as storage paths, so both prefixes name the
    // same files.
    FOLDERS.put(FLASHDISK_PATH, getAbsolutePath(BASE_FOLDER) + File.separator);
    // Temp paths land in the temp subfolder of the base folder, the same place as TEMPORARY.
    FOLDERS.put(TEMPORARY_PATH, getAbsolutePath(TEMPORARY_FOLDER) + File.separator);
  }

  /** the root folder for content and programs **/
  public static final File ROOT           = new File(FileSystem.getAbsolutePath(BASE_FOLDER));
  /** the temporary folder where to store temporary files **/
  public static final File TEMPORARY      = new File(FileSystem.getAbsolutePath(BASE_FOLDER), "temp");
  /** the private folder used to store private files **/
  public static final File PRIVATE        = new File(FileSystem.getAbsolutePath(BASE_FOLDER), "priv");
  /** the enterprise folder where to get content from the S2D folder **/
  public static final File ENTERPRISE     = new File(ENTERPRISE_PATH);
  /** the default Android local download folder **/
  public static final File LOCAL_DOWNLOAD = new File(LOCAL_DOWNLOAD_PATH);
  
  /** the super user to write data on the device **/
  private static FileSystemManager MANAGER = null;
  
  /**
   * Probes super-user access once at load. A failure here is only logged and leaves MANAGER null;
   * isFileSystemManagerAvailable retries later.
   */
  static
  {
    // check is device supports super user
    try
    {
      if (FileSystemManager.isAvailable())
        MANAGER = new FileSystemManager();      
    }
    catch (RuntimeException ex)
    {
      Log.e("Scan2Deploy", "runtime exception: " + ex.getMessage());
    }
  }

  /**
   * returns true when can read and write files as root
   * @return true if file-system manager is available
   */
  public static boolean isFileSystemManagerAvailable()
  {
    try
    {
      // A RuntimeException from the probe is treated as not available.
      if (FileSystemManager.isAvailable())
      {
        // Created lazily, so access that only becomes available after class load is still picked
        // up.
        if (MANAGER == null)
          MANAGER = new FileSystemManager();
        
        return true;      
      }
    }
    catch (RuntimeException ex)
    {
      Log.e("Scan2Deploy", "runtime exception: " + ex.getMessage());
    }
    
    return false;
  }
  
  /**
   * the method converts a windows path in an android path
   * @param path the windows path to convert
   * @return an Android path
   */
  public static String windowsToAndroid(String path)
  {
    // replace backslashes with slashes
    String tmp = path.replace(WINDOWS_SEPARATOR, File.separator);
    
    // Relative paths are anchored to storage, an empty path stays empty and absolute paths keep
    // their root. For example, "data\a.txt" becomes "%STORAGE-PATH%/data/a.txt" and then the
    // external storage folder plus "shopevolution/data/a.txt". Every occurrence of a key is
    // replaced, not only a leading one.
    if (!tmp.isEmpty() && !tmp.startsWith(STORAGE_PATH) && !tmp.startsWith(File.separator))
    {
      // insert path as external storage  
      tmp = STORAGE_PATH + tmp;
    }
    
    // map physical path
    for (Map.Entry<String, String> e : FOLDERS.entrySet())
      tmp = tmp.replace(e.getKey(), e.getValue());
    
    return tmp;
  }
  
  /**
   * the method converts a file name wildcard to a regex
   * @param wildcard the filename wildcard
   * @param firstLastOnly when true the wildcard match the entire string
   * @return the filename wildcard converted to a regex
   */
  public static String wildcardToRegex(String wildcard, boolean firstLastOnly)
  {
    // Regex metacharacters in this list are escaped, '*' matches any run and '?' matches one
    // character. For example, "*.txt" with anchors gives "^.*\.txt$".
    StringBuilder s = new StringBuilder();
    // Anchors only matter for partial matching such as find(); String.matches already requires the
    // whole name to match.
    if (firstLastOnly)
      s.append("^");
    
    for (final char c : wildcard.toCharArray())
    {
      switch (c)
      {
        case '$':
        case '.':
        case '(':
        case ')':
        case '[':
        case '\\':
        case ']':
        case '^':
        case '{':
        case '|':
        case '}':
        case '+':
          s.append("\\").append(c);
          break;
          
        case '*':
          s.append(".*");
          break;

        case '?':
          s.append(".");
          break;
        
        default:
          s.append(c);
          break;
      }      
    }
 
    if (firstLastOnly)
      s.append("$");
    
    return (s.toString());
  }
  
  /**
   * the method search for a file list on the specified path that matches the
   * filename filter predicate
   * @param path the search path
   * @param filter the filename filter
   * @param recursive true when search should be done recursively
   * @return a list of files
   */
  public static List<File> scan(File path, FilenameFilter filter, boolean recursive)
  {
    // A missing path, checked also as super user, yields an empty list rather than null.
    List<File> list = new ArrayList<File>();
    if (!exists(path))
      return list;
    
    scan(path, filter, recursive, list);    
    return (list);
  }

  /**
   * the method search for a file list on the specified path that matches the
   * filename filter predicate
   * @param path the search path
   * @param filter the filename filter
   * @param recursive true when search should be done recursively
   * @param list the resulting list
   */
  private static void scan(File path, FilenameFilter filter, boolean recursive, List<File> list)
  {
    // list files on the specified path
    File[] files = path.listFiles(filter);
    // listFiles returns null when the path is not a readable folder; such a path adds nothing.
    if (files == null)
      return;

    for (File f : files)
    {
      // The filter also applies to folders, so a rejected folder is never descended. In recursive
      // mode folders are descended but never listed themselves; otherwise matching folders are
      // listed like files.
      if (f.isDirectory() && recursive)
        scan(f, filter, true, list); // recursive scan
      else
        list.add(f); // otherwise


    }
  }
  
  /**
   * the method opens an input stream for the specified file
   * @param file the file to open
   * @return an input stream
   * @throws IOException the exception thrown when the file cannot be opened
   */
  public static InputStream getFileInputStream(File file) throws IOException
  {
    // try to create an input stream
    try
    {
      // The super-user stream is used only when the app cannot read the file itself. A
      // RuntimeException falls back to a regular stream, which throws IOException if access is
      // denied.
      if (FileSystem.isFileSystemManagerAvailable() && !file.canRead())
        return new FileSystemInputStream(file);
    }
    catch (RuntimeException ex)
    {
      // catch a runtime exception, android must not throw it by the way
      Log.e("Scan2Deploy", "runtime exception: " + ex.getMessage());
    }
        
    return (new FileInputStream(file));
  }

  /**
   * the method opens an output stream for the specified file
   * @param file the file to open
   * @return an output stream
   * @throws IOException the exception thrown when the file cannot be opened
   */
  public static OutputStream getFileOutputStream(File file) throws IOException
  {
    // get the parent folder
    File parent = file.getParentFile();
    
    // try to create an output stream
    try
    {
      // Writing as super user is chosen when the path has no parent or the app cannot write to the
      // parent folder.
      if (FileSystem.isFileSystemManagerAvailable() && (parent == null || !parent.canWrite()))
        return new FileSystemOutputStream(file);
    }
    catch (RuntimeException ex)
    {
      // catch a runtime exception, android must not throw it by the way
      Log.e("Scan2Deploy", "runtime exception: " + ex.getMessage());
    }
        
    return (new FileOutputStream(file));
  }
  
  /**
   * the method ensures that the specified path exists by creating all
   * missing parent folders
   * @param folder the folder to ensure
   * @return true if all parent folders were created
   */
  public static boolean ensurePath(File folder)
  {
    // path already exists
    if (exists(folder))
      return true;
    
    // try to create the path
    if (folder.mkdirs())
      return (true);

    // if device supports file-system manager
    if (isFileSystemManagerAvailable())
    {
      // create the path as super user
      try
      {
        // Reached only after mkdirs failed as a regular user.
        return (MANAGER.ensure(folder, false));        
      }
      catch(RuntimeException ex)
      {
        Log.e("Scan2Deploy", "runtime exception: " + ex.getMessage());
      }
    }
    
    return (false);
  }
  
  /**
   * the method expands file's name wildcards
   * @param file the file to expand
   * @return a file that is the first matching one after expansion or the same input file
   */
  public static File expand(File file)
  {
    // get the folder where to search for matching files
    File path = file.getParentFile();
    // The file name is taken as a regular expression, for example one from wildcardToRegex; a
    // plain name also matches by equality. The result is the first match in listFiles order, which
    // has no defined order, or the input unchanged when nothing matches.
    final String regex = file.getName();

    // search for matching files
    File[] files = path.listFiles(new FilenameFilter()
    {      
      @Override
      public boolean accept(File dir, String name)
      {
        // check if the name matches the pattern
        return (name.matches(regex) || name.equals(regex));
      }
    });
    
    // file is a match
    return ((files != null && files.length > 0) ? files[0] : file);
  }
  
  /**
   * the method returns the absolute path to the specified resource
   * @param path the resource path
   * @return the absolute path to the specified resource
   */
  public static String getAbsolutePath(String path)
  {
    // Relative or empty paths resolve against external storage, and an empty path yields the
    // storage folder itself. Absolute paths are returned unchanged.
    if (path.isEmpty() || path.charAt(0) != File.separatorChar)
    {
      // get the absolute path to the storage
      File folder = Environment.getExternalStorageDirectory();
      
      return (new File(folder, path)).getAbsolutePath();
    }
    
    return (path);
  }
  
  /**
   * the method creates a temporary path in the specified folder
   * @param folder the folder used to store temporary files
   * @param extension the temporary file extension or null for none
   * @return a temporary non existent path
   */
  public static File getTemporaryPath(File folder, String extension)
  {
    // create folders if does not exists
    ensurePath(folder);
    
    // search for non existing name
    File file = null;
    // Names are the current time to the millisecond, 17 digits, plus the extension appended as
    // given, so the extension needs its own dot, as in ".tmp". The loop repeats until the clock
    // yields a name not yet present. The file itself is not created.
    do
    {
      // create/compose the temporary file name
      String tmp = DATE_FORMAT.format(Calendar.getInstance().getTime());
      if (extension != null)
        tmp += extension;
      
      file = new File(folder, tmp);
    }
    while (exists(file));
    
    return (file);
  }
  
  /**
   * the method reads a text file
   * @param file the text file
   * @param charset the text file encoding/charset
 * @return the file content
   */
  public static String readFile(File file, String charset)
  {
    // Returns null on I/O failure, including a file that cannot be opened.
    try (InputStream in = getFileInputStream(file))
    {
      return (read(in, charset));
    }
    catch (IOException ex)
    {
      Log.e("Scan2Deploy", "i/o exception", ex);
      return (null);
    }
  }
  
  /**
   * the method reads a text from the specified stream
   * @param in the input stream to read the text form
   * @param charset the text file's encoding
 * @return the file content
 * @throws IOException
   */
  public static String read(InputStream in, String charset) throws IOException
  {
    // Closing the reader also closes the caller's stream. An unknown charset raises
    // UnsupportedEncodingException, which is an IOException.
    try (InputStreamReader reader = new InputStreamReader(in, charset))
    {
      StringBuilder sb = new StringBuilder(512);
      
      // reads the stream
      int c;
      while ((c = reader.read()) != -1)
        sb.append((char)c);
      
      return (sb.toString());
    }
  }
  
  /**
   * the method reads a binary file
   * @param file the binary file
   * @return the file content
   */
  public static byte[] readFile(File file)
  {
    try (InputStream in = getFileInputStream(file))
    {
      return (read(in));
    }
    catch (IOException ex)
    {
      Log.e("Scan2Deploy", "i/o exception", ex);
      return (null);
    }
  }
  
  /**
   * the method reads a binary stream
   * @param in the input stream to read binary data from
   * @return the data read
   * @throws IOException
   */
  public static byte[] read(InputStream in) throws IOException
  {
    // use whole buffer reading for improved performance
    try (ByteArrayOutputStream out = new ByteArrayOutputStream())
    {
      byte[] buffer = new byte[BUFFER_SIZE];
      
      int read;
      // Conforming streams never return 0 for a non-empty buffer, so the loop ends only at end of
      // stream.
      while ( (read = in.read(buffer)) > 0 )
        out.write(buffer, 0, read);
      
      return (out.toByteArray());
    }
  }
  
  /**
   * the method writes a text file
   * @param file the file to write
   * @param data the text to write
   * @param charset the text file encoding/charset
   * @return true if file was successfully write, false otherwise
   */
  public static boolean writeFile(File file, String data, String charset)
  {
    // FileOutputStream does not create parent folders, so they are made first; if that fails, the
    // open raises IOException.
    ensurePath(file.getParentFile());
    try (OutputStream out = getFileOutputStream(file))
    {
      write(out, data, charset);
      
      return (true);
    }
    catch (IOException ex)
    {
      Log.e("Scan2Deploy", "i/o exception", ex);
      return (false);
    }
  }
  
  /**
   * the method writes data into the specified stream
   * @param out the output stream to write to
   * @param data the data to write
   * @param charset the data's character set
   * @throws IOException
   */
  public static void write(OutputStream out, String data, String charset) throws IOException
  {
    out.write(data.getBytes(charset));
    out.flush();
  }
  
  /**
   * the method writes a binary file
   * @param file the binary fie to write
   * @param data the data to write
   * @return true if file was successfully write, false otherwise
   */
  public static boolean writeFile(File file, byte[] data)
  {
    ensurePath(file.getParentFile());
    try (OutputStream out = getFileOutputStream(file))
    {
      out.write(data);
      out.flush();
      
      return (true);
    }
    catch (IOException ex)
    {
      Log.e("Scan2Deploy", "i/o exception", ex);
      return (false);
    }
  }

  /**
   * the method copy data from a file to the other
   * @param dst the destination file
   * @param src the source file
   * @return true if copy was completed false otherwise
   */
  public static boolean copy(File dst, File src)
  {
    // Arguments are destination first, then source.
    Log.d("Scan2Deploy", "Copying " + src.getAbsolutePath() + " to " + dst.getAbsolutePath());
    
    // create the destination path
    ensurePath(dst.getParentFile());
    
    // use file system
    if (isFileSystemManagerAvailable())
    {
      try
      {
        // When the manager is usable its result is final, false included; streams are used only if
        // it throws.
        return (MANAGER.copy(dst, src));
      }
      catch (RuntimeException ex)
      {
        Log.e("Scan2Deploy", "runtime exception: " + ex.getMessage());
      }
    }
    
    // The output try is nested inside the input try, so input closes after output.
    try (InputStream in = getFileInputStream(src))
    {
      try (OutputStream out = getFileOutputStream(dst))
      {
        int size = IO.copy(out, in);
          
        Log.d("Scan2Deploy", String.format("%d byte(s) copied", size));
      }
    }
    catch (IOException ex)
    {
      Log.e("Scan2Deploy", "i/o exception", ex);
      return (false);
    }
    
    return (true);
  }

  /**
   * the method removes a file or a folder and all it's sub folders
   * @param file the file/folder to remove
   */
  public static void delete(File file)
  {
    // wipe the entire sub-tree if specified folder is a directory
    if (file.isDirectory())
    {
      // A null listing (unreadable folder) leaves the folder and its content in place. Children go
      // first because a folder can only be removed when empty. Deletion failures are not reported.
      File[] files = file.listFiles();
      if (files == null)
        return;

      // remove all sub files and sub folders
      for (File f : files)
      {
        if (f.isDirectory())
          delete(f);
        else
          removeFile(f);
      }
    }

    // remove the file or, if a sub-tree,  the folder
    removeFile(file);
  }

  /**
   * the method removes a file
   * @param file the file to remove
   */
  private static void removeFile(File file)
  {
    // remove the file or folder as regular user
    if (file.delete())
      return;
    
    // remove the file or folder as super user
    if (isFileSystemManagerAvailable())
    {
      try
      {
        MANAGER.remove(file);
      }
      catch(RuntimeException ex)
      {
        Log.e("Scan2Deploy", "runtime exception: " + ex.getMessage());
      }
    }
  }
  
  /**
   * the method removes all files/folders
   * @param files the list of files to remove
   */
  public static void deleteAll(File[] files)
  {
    if (files == null)
      return;

    // iterate through the list and remove all it's files/folders
    for (File file : files)
      delete(file);
  }

  /**
   * the method removes all files/folders
   * @param paths the list of file/folders to remove
   */
  public static void deleteAll(String[] paths)
  {
    if (paths == null)
      return;

    // iterate through the list and remove all it's files/folders
    for (String path : paths)
    {
      // Empty entries are skipped instead of becoming a File.
      if (!path.isEmpty())
      {
        Log.d("Scan2Deploy", "Cleanup: deleting file " + path);
        delete(new File(path));
      }
    }
  }
  
  /**
   * the method check if a file is a binary or text file by analysing it's content
   * @param file the file to test
   * @return a score in range [0;1] where 1 means the file is a binary and 0 otherwise, Float.MIN_VALUE if nothing could be read
   */
  public static float isBinary(File file)
  {
    // The score is non-printable bytes over all bytes read; 10 others and 90 printable give 0.1.
    // An empty or unreadable file returns Float.MIN_VALUE, the smallest positive float, not a
    // negative marker.
    int printables = 0;
    int others     = 0;
    
    // open file
    try (InputStream in = FileSystem.getFileInputStream(file))
    {
      // Reads in chunks of half BUFFER_SIZE, 4096 bytes.
      byte[] buffer = new byte[BUFFER_SIZE >> 1];
      int read;
      
      // read the file
      while ((read = in.read(buffer)) >= 0)
      {
        for (int i = 0; i < read; ++i)
        {
          // Bytes are signed, so values 128 to 255 arrive negative and count as non-printable.
          // Printable means 9 to 13 (tab through carriage return) or 32 to 126.
          int c = buffer[i];
          
          if ((c >= 9 && c <= 13) || (c >= 32 && c <= 126))
            ++printables;
          else
            ++others;
        }
      }
    }
    catch (IOException ex)
    {
      // An error partway through the file still scores the bytes read so far.
      Log.e("Scan2Deploy", "i/o exception", ex);
    }
    
    // return the score
    if (printables != 0 || others != 0)
      return ((float)others / (others + printables));
    else
      return (Float.MIN_VALUE);
  }
  
  /**
   * the method tests if the given file path exists as regular or super user
   * @param file the file to test
   * @return true when path exists
   */
  public static boolean exists(File file)
  {
    // check for existing file
    if (file.exists())
      return (true);

    // test for file existence as super user
    if (isFileSystemManagerAvailable())
    {
      try
      {
        // The super-user check runs only when the regular check reports the file missing.
        return (MANAGER.exists(file));
      }
      catch (RuntimeException ex)
      {
        Log.e("Scan2Deploy", "runtime exception: " + ex.getMessage());
      }
    }
    
    return (false);
  }
  
  /**
   * the method sets the read permission of the specified file
   * @param file the storage folder
   * @param readable true to set read permission false to remove read permission
   * @param ownerOnly applies to file owner
   * @return true when permissions have been applied otherwise false
   */
  public static boolean setReadPermissions(File file, boolean readable, boolean ownerOnly)
  {
    // set the permission as super user
    if (isFileSystemManagerAvailable())
    {
      try
      {
        // The super-user result is returned as is; the regular setter runs only when the manager
        // is unavailable or throws.
        return (MANAGER.setReadable(file, readable, ownerOnly));
      }
      catch (RuntimeException ex)
      {
        Log.e("Scan2Deploy", "runtime exception: " + ex.getMessage());
      }
    }
    
    return (file.setReadable(readable, ownerOnly));
  }
  
  /**
   * the method sets the execute permission of the specified file
   * @param file the storage folder
   * @param executable true to set execute permission false to remove execute permission
   * @param ownerOnly applies to file owner
   * @return true when permissions have been applied otherwise false
   */
  public static boolean setExecutablePermissions(File file, boolean executable, boolean ownerOnly)
  {
    // set the permission as super user
    if (isFileSystemManagerAvailable())
    {
      try
      {
        // Same order as for read permission: super user first, regular setter only as fallback.
        return (MANAGER.setExecutable(file, executable, ownerOnly));
      }
      catch (RuntimeException ex)
      {
        Log.e("Scan2Deploy", "runtime exception: " + ex.getMessage());
      }
    }
    
    return (file.setExecutable(executable, ownerOnly));
  }
}

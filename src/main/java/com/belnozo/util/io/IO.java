package com.belnozo.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream copy helpers shared by the file utilities.
 */
public final class IO
{
  private static final int BUFFER_SIZE = 4096;

  /**
   * the eater interface must be implemented to read data from the provided input stream
   */
  public static interface Eater
  {
    /**
     * the method reads data from the input stream
     * @param in the input stream
     * @param size the number of bytes to read
     * @return the number of bytes read from the input stream
     * @throws IOException
     */
    public int doInput(InputStream in, int size) throws IOException;
  }
  
  /**
   * the feeder interface must be implemented to write data to the provided output stream
   */
  public static interface Feeder
  {
    /**
     * the method writes data to the output stream
     * @param out the output stream
     * @return the number of bytes written to the output stream
     * @throws IOException
     */
    public int doOutput(OutputStream out) throws IOException;
  }
  
  /**
   * the method copy all data from the given input stream to the given output stream
   * @param out the output stream to write to
   * @param in the input stream to read from
   * @param size the chunk size of the i/o operation
   * @param handler the callback that provides the data and progress information
   * @return the number of bytes in the input stream
   * @throws IOException exception thrown when errors have occurred during i/o operations
   */
  public static int copy(OutputStream out, InputStream in, int size, Callback handler) throws IOException
  {
    // Copying stops at end of stream, or after a chunk is written and progress returns false; a
    // read shorter than size before the end goes on.
    boolean done = true;
    int total = 0;
    byte[] buffer = new byte[size];
    
    // read/write data until end of stream
    while (done)
    {
      // read data and break when end of input stream has been reached
      int read = in.read(buffer);
      if (read < 0)
        break;
      
      // log process and write to the stream
      if (handler != null)
        handler.copying(buffer, read);

      // copying runs before the chunk is written and the buffer is reused, so its data is valid
      // only during the call.
      out.write(buffer, 0, read);
      
      // accumulate progress
      total += read;

      // progress receives the running total, not the chunk size; chunks of 4096 and 100 report
      // 4096, then 4196.
      if (handler != null)
      {
        // send progress
        done = handler.progress(total);
      }
    }
    
    return (total);
  }
  
  /**
   * the method copy all data from the given input stream to the given output stream
   * @param out the output stream to write to
   * @param in the input stream to read from
   * @param handler the callback that provides the data and progress information
   * @return the number of bytes in the input stream
   * @throws IOException exception thrown when errors have occurred during i/o operations
   */
  public static int copy(OutputStream out, InputStream in, Callback handler) throws IOException
  {
    boolean done = true;
    int total = 0;
    // As in the sized overload, only end of stream or progress returning false ends the loop, so
    // short reads are harmless.
    byte[] buffer = new byte[BUFFER_SIZE];
    
    // read/write data until end of stream
    while (done)
    {
      // read data and break when end of input stream has been reached
      int read = in.read(buffer);
      if (read < 0)
        break;
      
      // log process and write to the stream
      if (handler != null)
        handler.copying(buffer, read);

      out.write(buffer, 0, read);
      
      // accumulate progress
      total += read;

      if (handler != null)
      {
        // send progress
        done = handler.progress(total);
      }
    }
    
    return (total);
  }
  
  /**
   * the method copy all data from the given input stream to the given output stream
   * @param out the output stream to write to
   * @param in the input stream to read from
   * @param size the chunk size of the i/o operation
   * @return the number of bytes in the input stream
   * @throws IOException exception thrown when errors have occurred during i/o operations
   */
  public static int copy(OutputStream out, InputStream in, int size) throws IOException
  {
    // With no handler, only end of stream stops the copy.
    return (copy(out, in, size, null));
  }
  
  /**
   * the method copy all data from the given input stream to the given output stream
   * @param out the output stream to write to
   * @param in the input stream to read from
   * @return the number of bytes in the input stream
   * @throws IOException exception thrown when errors have occurred during i/o operations
   */
  public static int copy(OutputStream out, InputStream in) throws IOException
  {
    // Uses the 4096-byte buffer and copies to end of stream.
    return (copy(out, in, (Callback)null));
  }

  /**
   * Hooks for copy: copying sees each chunk before it is written, and progress gets the cumulative
   * byte count and can stop the copy.
   */
  public interface Callback
  {
    /**
     * the method is invoked to log the progress of the operation
     * @param read the number of bytes currently read
     * @return true if the operation must continue, false otherwise
     */
    public boolean progress(int read);
    
    /**
     * the method is invoked to provide the data read
     * @param data the data read from the input stream
     * @param size the number of bytes available in the data buffer
     */
    public void copying(byte[] data, int size);
  }
}

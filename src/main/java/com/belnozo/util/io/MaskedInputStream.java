package com.belnozo.util.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * XORs each byte with a repeating mask, so applying the same mask again restores the data. The
 * mask position carries across reads.
 */
public class MaskedInputStream extends FilterInputStream
{
  private final byte[] _mask;
  private int _index;
  
  /**
   * builds a masked input stream
   * @param in the input stream
   * @param mask the mask to use to decode the content
   */
  public MaskedInputStream(InputStream in, byte[] mask)
  {
    this(in, mask, 0);
  }

  /**
   * builds a masked input stream
   * @param in the input stream
   * @param mask the mask to use to decode the content
   * @param index the mask start offset
   */
  public MaskedInputStream(InputStream in, byte[] mask, int index)
  {
    super(in);
    
    _mask = mask;
    // The mask must be non-empty. A start offset beyond its length wraps, so length 4 and index 6
    // start at 2.
    _index = (index % mask.length);
  }
  
  /* (non-Javadoc)
   * @see java.io.FilterInputStream#read()
   */
  @Override
  public int read() throws IOException
  {
    int value = super.read();
    // The mask position advances only when a byte was actually read.
    if (value != -1)
    {
      value ^= _mask[_index];
      _index = (_index + 1) % _mask.length;
    }
    
    return (value);
  }

  /* (non-Javadoc)
   * @see java.io.FilterInputStream#read(byte[])
   */
  @Override
  public int read(byte[] b) throws IOException
  {
    // Goes through the three-argument form so each byte is unmasked exactly once.
    return (read(b, 0, b.length));
  }

  /* (non-Javadoc)
   * @see java.io.FilterInputStream#read(byte[], int, int)
   */
  @Override
  public int read(byte[] b, int off, int len) throws IOException
  {
    int read = super.read(b, off, len);
    // Only the bytes actually read are unmasked; a -1 result skips the loop and leaves the
    // position unchanged.
    for (int i = 0; i < read; ++i)
    {
      b[off + i] ^= _mask[_index];
      _index = (_index + 1) % _mask.length;
    }
    
    return (read);
  }
}

/*
 * Wraps another output stream and XORs each outgoing byte with the next mask byte, cycling through
 * the mask. The single-byte and array writes advance one shared position, so the two kinds of call
 * can be mixed and the mask still continues in order.
 */
package com.belnozo.util.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

// XORs every written byte with a repeating mask, starting at the given mask index
public class MaskedOutputStream
extends FilterOutputStream {

    private final byte[] _mask;
    private int _index;

    public MaskedOutputStream (OutputStream out, byte[] mask) {
        this(out, mask, 0);
    }

    public MaskedOutputStream (OutputStream out, byte[] mask, int index) {
        super(out);
        _mask = mask;
        // Reduces the start position to the mask length, e.g. a 3-byte mask and index 5 start at
        // mask position 2. An empty mask makes this remainder throw ArithmeticException.
        _index = index%mask.length;
    }

    public void write (int b)
    throws IOException {
        b ^= _mask[_index];
        _index = (_index+1)%_mask.length;
        out.write(b);
    }

    public void write (byte[] b)
    throws IOException {
        write(b, 0, b.length);
    }

    public void write (byte[] b, int off, int len)
    throws IOException {
        // Masks a copy, so the caller's buffer stays unchanged and the target stream gets one
        // write for the whole slice.
        byte[] transformed = new byte[len];
        for (int i = 0; i < len; i++) {
            transformed[i] = b[off+i];
            transformed[i] ^= _mask[_index];
            _index = (_index+1)%_mask.length;
        }
        out.write(transformed, 0, len);
    }
}

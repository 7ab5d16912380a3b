package com.jcraft.jzlib;

@Deprecated
public class o {
    public byte[] a;

    /**
     * Next read index in input buffer.
     */
    public int b;

    /**
     * Number of bytes in input buffer.
     */
    public int c;

    public long d;

    public byte[] e;

    /**
     * Next write index in output buffer.
     */
    public int f;

    /**
     * Remaining free space in output buffer.
     */
    public int g;

    public long h;

    public String i;

    Deflate j;

    Inflate k;

    int l;

    Checksum m;

    public o() {
        this(new Adler32());
    }

    public o(Checksum checksum) {
        this.m = checksum;
    }

    // Copies up to size bytes of pending input into buf and advances the input position.
    int a(byte[] buf, int start, int size) {
        int len = c;
        if (len > size) len = size;
        if (len == 0)
            return 0;
        c -= len;
        if (j.wrap != 0) {
            m.update(a, b, len);
        }

        System.arraycopy(a, b, buf, start, len);
        b += len;
        d += len;
        return len;
    }

    // Moves as much pending data as fits into the output buffer.
    void a() {
        int len = j.pending;

        if (len > g)
            len = g;
        if (len == 0)
            return;

        if (j.pending_buf.length <= j.pending_out || e.length <= f ||
                j.pending_buf.length < (j.pending_out + len) || e.length < (f + len)) {
        }

        System.arraycopy(j.pending_buf, j.pending_out,
                e, f, len);

        f += len;
        j.pending_out += len;
        h += len;
        g -= len;
        j.pending -= len;
        // Once nothing is pending, the read position goes back to the start of that buffer.
        if (j.pending == 0) {
            j.pending_out = 0;
        }
    }

    public void a(byte[] buf, int off, int length, boolean append) {
        // An empty append to an existing buffer changes nothing.
        if (length <= 0 && append && a != null) {
            return;
        }

        // Appending copies the unread bytes and the new ones into a fresh array. For example, 3
        // pending plus 5 new gives an 8-byte array read from 0. Otherwise buf is used in place,
        // not copied.
        if (c > 0 && append) {
            byte[] tmp = new byte[c + length];
            System.arraycopy(a, b, tmp, 0, c);
            System.arraycopy(buf, off, tmp, c, length);
            a = tmp;
            b = 0;
            c += length;
        } else {
            a = buf;
            b = off;
            c = length;
        }
    }

    public void b() {
        a = null;
        e = null;
        i = null;
    }

    public void b(byte[] buf, int off, int olen) {
        e = buf;
        f = off;
        g = olen;
    }
}

/**
 * A resource or connection, read whole into memory when opened.
 */
public final class Stream extends ByteStream {

    public Stream(final byte[] b) {
        wrap(b, 0, b.length);
    }

    /** The next unsigned byte, or -1 at the end. */
    public int read() {
        // Masked so bytes 128..255 come back positive and never look like the end marker -1.
        return (pos < end) ? (data[pos++] & 0xFF) : -1;
    }

    public short readShort() {
        // The cast restores the sign: 0xFFFE gives -2.
        return (short) readUnsignedShort();
    }

    public int readUnsignedShort() {
        // High byte first: 0x01 0x02 gives 258.
        return ((data[pos++] & 0xFF) << 8) | (data[pos++] & 0xFF);
    }

    /** A string as written by DataOutput.writeUTF. */
    public String readString() {
        // The length counts bytes, not characters.
        final int len = readUnsignedShort();
        String s;
        try {
            s = new String(data, pos, len, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            s = new String(data, pos, len);
        }
        pos += len;
        return s;
    }

    public boolean atEnd() {
        return pos >= end;
    }

    public void close() {
        data = null;
        // Afterwards atEnd is true and read returns -1.
        pos = end = 0;
    }
}

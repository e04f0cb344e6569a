/**
 * Reads and writes big-endian values in a byte array (records).
 */
public class ByteStream {
    /**
     * No read or write checks against end; callers must keep pos within the wrapped range, and
     * only the array bounds stop overruns.
     */
    protected byte[] data;
    protected int pos;
    protected int end;

    public final void wrap(final byte[] b, final int off, final int len) {
        data = b;
        pos = off;
        end = off + len;
    }

    public final int position() {
        return pos;
    }

    public final byte readByte() {
        return data[pos++];
    }

    public final int readInt() {
        int v = 0;
        for (int i = 0; i < 4; i++) {
            // Big-endian: the bytes 01 02 03 04 give 0x01020304. The & 0xFF stops a negative byte
            // from sign-extending over the bits already read.
            v = (v << 8) | (data[pos++] & 0xFF);
        }
        return v;
    }

    public final void readBytes(final byte[] b, final int off, final int len) {
        System.arraycopy(data, pos, b, off, len);
        pos += len;
    }

    public final void writeByte(final int v) {
        data[pos++] = (byte) v;
    }

    public final void writeInt(final int v) {
        // Writes the high byte first (shifts 24, 16, 8, 0), which is the order readInt expects.
        for (int shift = 24; shift >= 0; shift -= 8) {
            data[pos++] = (byte) (v >> shift);
        }
    }

    public final void writeBytes(final byte[] b, final int off, final int len) {
        System.arraycopy(b, off, data, pos, len);
        pos += len;
    }
}
